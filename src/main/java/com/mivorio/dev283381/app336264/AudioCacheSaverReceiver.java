/*
 * Applies the outcome of a cache-save job to AudioCacheService and continues any queued file
 * switch. A SAVED, CANCELLED or ERROR broadcast is honoured only if its FILENAME equals
 * service.savingFileName. It then re-broadcasts the matching AudioCache event and clears the
 * saving flag and name. If queueCache left a pendingFileName, it also starts loading that file.
 * The load starts whatever the save's outcome, so a failed or cancelled save of the old file still
 * lets the switch go ahead.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String filename;

        if ("com.mivorio.dev283381.app336264.AudioCacheSaver.broadcast.SAVED".equals(action)) {

            filename = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFileName)) {
                // only listen to saved status from audio cache saver if it
                // truly is the same filename that we asked it to save!
                service.broadcastSaved(filename);
                service.saving = false;
                service.savingFileName = "";
                // This is the second half of queueCache. For example, with current "a.dat" and
                // queued "b.dat", once the save of "a.dat" ends here, loadCache("b.dat") starts
                // and the pending name is emptied.
                if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }

        } else if ("com.mivorio.dev283381.app336264.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

            filename = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFileName)) {
                // Same cleanup as SAVED, but listeners get a CANCELLED event for the file.
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }

        } else if ("com.mivorio.dev283381.app336264.AudioCacheSaver.broadcast.ERROR".equals(action)) {

            filename = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFileName)) {
                // broadcastError carries an empty FILE extra, so listeners cannot tell from it
                // which save failed.
                service.broadcastError();
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }

        }
    }
}
