/*
 * Runs when a tag lookup for Radio56225 finishes. It takes down the loading dialog and refresh
 * indicator, copies title and description from the item and tags from the result, resets the
 * scroll, ends the lookup and shows dialog 2.
 */
package com.mivorio.dev283381.app336264;

/**
 * Radio56225's tag callback for files and assets: works like AltTrackInfoListener2, filling the
 * track-info fields from the loaded tags and opening the track-info dialog.
 */
final class TrackInfoCallback56225 implements MetadataListener {
	final Radio56225 activity;
	final AudioItem item;

	TrackInfoCallback56225(Radio56225 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onMetadataLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.hideRefreshProgress();
		activity.trackInfoTitle = item.getTitle();
		// A null lookup result still shows the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.getArtist();
			activity.trackInfoAlbum = trackInfo.getAlbum();
			activity.trackInfoYear = trackInfo.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Tag lookups bring no stream status, so that text is cleared.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		// The scroll reset and the lookup clearing both happen before showDialog, so the dialog
		// opens at the top and no task is still held as running.
		Radio56225.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Radio56225.clearInfoTask(activity);
		Radio56225.clearTrackInfoItem(activity);
		activity.showDialog(2);
	}
}
