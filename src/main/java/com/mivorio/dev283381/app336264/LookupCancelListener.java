/*
 * On dialog cancel, cancels the running lookup task with interruption, ends the lookup, hides the
 * refresh progress and removes dialog 3. With no task, nothing happens.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class LookupCancelListener implements DialogInterface.OnCancelListener {
    final Radio56221 radio;

    LookupCancelListener(Radio56221 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (radio.trackLoadTask != null) {
            radio.trackLoadTask.cancel(true);
            radio.finishTrackInfoLookup();
            radio.hideRefreshProgress();
            radio.removeDialog(3);
        }
    }
}
