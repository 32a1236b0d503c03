/*
 * When the progress dialog is cancelled, this cancels trackLoadTask with interruption allowed,
 * saves the position and hides the progress. It then removes dialog 3 so it is rebuilt next time.
 * With no task it does nothing.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class CancelTaskListenerTwo
        implements android.content.DialogInterface.OnCancelListener {

    CancelTaskListenerTwo(Radio56198 radio) {
        this.radio = radio;
    }

    public final void onCancel(DialogInterface dialog) {
        if (radio.trackLoadTask != null) {
            radio.trackLoadTask.cancel(true);
            radio.savePosition();
            radio.hideProgress();
            radio.removeDialog(3/*PROGRESS_DIALOG*/);
        }
    }

    final Radio56198 radio;
}
