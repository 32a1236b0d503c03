/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev283381.app336264;

import android.widget.Toast;

final class Radio56199ShowErrorTask implements Runnable {
    final Radio56199 radio;

    Radio56199ShowErrorTask(Radio56199 r) {
        radio = r;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
