/*
 * Closes the loading dialog and indicator, fills the track-info fields, pushes them into the views
 * and resets the scroll position. Only then does it show dialog 2, so the dialog opens at the top
 * with current text.
 */
package com.mivorio.dev283381.app336264;

/**
 * Fills artist, album and year from the loaded TrackInfo and shows the track info dialog; title
 * and description come from the AudioItem.
 */
final class TrackInfoCallback56208 implements MetadataListener {
    final Radio56208 activity;
    final AudioItem item;

    TrackInfoCallback56208(Radio56208 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(TrackInfo info) {
        activity.removeDialog(3);
        activity.clearTrackInfoLoading();
        activity.trackInfoTitle = item.getTitle();
        // With a null result the three tag fields are set to empty, so values from an item shown
        // earlier don't linger.
        if (info != null) {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Track tags have no stream status.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // The scroll is reset before showDialog, so an offset saved for an earlier item isn't
        // applied.
        activity.resetTrackInfoScroll();
        activity.showDialog(2);
    }
}
