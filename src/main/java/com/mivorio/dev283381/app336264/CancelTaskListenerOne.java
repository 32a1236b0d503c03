/*
 * When the progress dialog is cancelled, this cancels the pending task with interruption allowed
 * and resets the track info and progress display. It then removes dialog 3 so that dialog is
 * rebuilt next time. With no pending task it does nothing.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class CancelTaskListenerOne
        implements android.content.DialogInterface.OnCancelListener {

    CancelTaskListenerOne(Radio56197 radio) {
        this.radio = radio;
    }

    public final void onCancel(DialogInterface dialog) {
        if (radio.pendingTask != null) {
            radio.pendingTask.cancel(true);
            radio.resetTrackInfo();
            radio.hideRefreshProgress();
            radio.removeDialog(3/*PROGRESS_DIALOG*/);
        }
    }

    final Radio56197 radio;
}
