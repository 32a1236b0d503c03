/*
 * When its dialog is cancelled, cancels the radio's current task if there is one, saves the
 * position, hides the refresh indicator and removes dialog 3; without a task it does nothing.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class Radio56199CancelLoadOnCancel implements DialogInterface.OnCancelListener {
    final Radio56199 radio;

    Radio56199CancelLoadOnCancel(Radio56199 r) {
        radio = r;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (radio.currentTask != null) {
            radio.currentTask.cancel(true);
            radio.savePosition();
            radio.hideRefreshProgress();
            radio.removeDialog(3);
        }
    }
}
