/*
 * Runs on Radio56225 when a lookup fails. It closes the loading dialog and indicator, ends the
 * lookup, fills only title and description from the item, resets the scroll and shows dialog 2.
 */
package com.mivorio.dev283381.app336264;

/**
 * Radio56225's asset-open failure: works like AltResetTrackRunnable, opening the track-info dialog
 * with just the item's title and description and every looked-up field cleared.
 */
final class TrackInfoErrorRunnable56225 implements Runnable {
	final Radio56225 activity;
	final AudioItem item;

	TrackInfoErrorRunnable56225(Radio56225 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		activity.hideRefreshProgress();
		// Ends the lookup before the fields are reset.
		Radio56225.clearInfoTask(activity);
		Radio56225.clearTrackInfoItem(activity);
		activity.trackInfoTitle = item.getTitle();
		// Artist, album, year and stream text are emptied so nothing from the previous item
		// remains.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		Radio56225.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		// The dialog is shown last, once every field holds its final value.
		activity.showDialog(2);
	}
}
