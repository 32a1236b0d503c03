/*
 * On dialog cancel, if a track-info task exists, it is cancelled with interruption allowed; then
 * playback state is saved, the refresh indicator is hidden and dialog 3 is removed.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class Radio56200CancelLoadOnCancel implements DialogInterface.OnCancelListener {
	final Radio56200 radio;
	Radio56200CancelLoadOnCancel(Radio56200 r) {
		radio = r;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
        if (radio.trackInfoTask != null) {
        	radio.trackInfoTask.cancel(true);
            radio.savePlaybackState();
            radio.hideRefreshProgress();
            radio.removeDialog(3);
        }
    }
}
