/*
 * Removes dialog 3 and shows a long toast that track info could not be fetched; no track-info
 * field is touched.
 */
package com.mivorio.dev283381.app336264;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
   final Radio56201 radio;
   
   ShowTrackInfoErrorTask(Radio56201 radio) {
      this.radio = radio;
   }
   
   @Override
   public void run() {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
