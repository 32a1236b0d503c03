/*
 * Builds Radio56225's confirm-delete dialog. The OK listener reads the activity's cacheService and
 * playlist at click time, not when the dialog is built, so a service bound after creation is still
 * used.
 */
package com.mivorio.dev283381.app336264;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * Dialog 0 of Radio56225: asks whether to delete the downloaded tracks of the screen's playlist;
 * OK hands each track to the cache service's delete.
 */
final class ClearDownloadsDialog {
    private ClearDownloadsDialog() {
    }

    static Dialog create(final Radio56225 activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(activity.getTitle())
                .setMessage(R.string.clear_downloads)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no cache service or no playlist, OK does nothing and the dialog
                        // simply closes.
                        if (activity.cacheService != null && activity.playlist != null) {
                            for (int i = 0; i < activity.playlist.size(); i++) {
                                // One delete request per item, in playlist order; deleteCachedFile
                                // is handed the item's URI, not a file path.
                                activity.cacheService.deleteCachedFile(activity.playlist.getItem(i).getUri());
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
