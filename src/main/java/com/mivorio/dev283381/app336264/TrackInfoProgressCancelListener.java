/*
 * When Radio56223's lookup progress dialog is cancelled, this cancels the running task, ends the
 * lookup and hides the refresh indicator. It then removes dialog 3, so the next showDialog builds
 * that dialog anew.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

/**
 * Works like LookupCancelListener, but for Radio56223: cancelling the progress dialog interrupts
 * the running lookup and tidies up the UI.
 */
final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
    final Radio56223 radio;

    TrackInfoProgressCancelListener(Radio56223 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task running, cancelling does nothing, and dialog 3 is then left for the system
        // to dismiss.
        if (radio.trackInfoTask != null) {
            // Passing true lets the task's thread be interrupted if it is already working.
            radio.trackInfoTask.cancel(true);
            radio.finishTrackInfoLookup();
            radio.hideRefreshProgress();
            radio.removeDialog(3);
        }
    }
}
