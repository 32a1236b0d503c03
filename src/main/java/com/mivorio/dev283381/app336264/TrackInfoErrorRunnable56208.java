/*
 * Takes the place of a tag result when the lookup fails. It closes the loading dialog, resets the
 * scroll, sets title and description from the item with every other field empty, updates the views
 * and shows dialog 2.
 */
package com.mivorio.dev283381.app336264;

/**
 * Shows the track info dialog with only the item's own title and description, when its asset
 * cannot be opened.
 */
final class TrackInfoErrorRunnable56208 implements Runnable {
    final Radio56208 activity;
    final AudioItem item;

    TrackInfoErrorRunnable56208(Radio56208 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoLoading();
        activity.resetTrackInfoScroll();
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // The views are updated before showDialog, so they carry these values when the dialog
        // opens.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
