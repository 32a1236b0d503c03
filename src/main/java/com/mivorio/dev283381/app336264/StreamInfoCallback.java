/*
 * Runs when a stream status lookup for Radio56225 finishes. It closes the loading dialog, builds
 * the title and a five-line status text from the result, clears the tag fields, ends the lookup
 * and shows dialog 2.
 */
package com.mivorio.dev283381.app336264;

/**
 * Radio56225's stream-metadata callback: works like AltMetadataListener, filling the track-info
 * fields from the stream status and opening the track-info dialog.
 */
final class StreamInfoCallback implements MetadataListener2 {
	final Radio56225 activity;
	final AudioItem item;

	StreamInfoCallback(Radio56225 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onMetadata(StreamMetadata metadata) {
		// Dialog 3 and the refresh indicator belong to the lookup, so both are taken down before
		// dialog 2 is shown.
		activity.removeDialog(3);
		activity.hideRefreshProgress();
		// The shared empty instance is treated like null and leaves only the item's title.
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			// The platform line separator joins every line of both the title and the status text.
			String newline = System.getProperty("line.separator");
			// A blank line separates the item title from a non-empty song title.
			if (metadata.getSongTitle().length() > 0) {
				// For example, item title "Jazz FM" and song "Blue" give "Jazz FM", an empty line,
				// then "Blue".
				activity.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}
			// Five lines: online or offline status (any nonzero counts as online), current and
			// unique listeners, peak, max and bitrate.
			activity.trackInfoShoutcast = (new StringBuilder()).append(metadata.getStreamStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)).append(newline).append(activity.getString(R.string.metadata_current_listeners, new Object[]{
					Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())
			})).append(newline).append(activity.getString(R.string.metadata_peak_listeners, new Object[]{
				Integer.valueOf(metadata.getPeakListeners())
			})).append(newline).append(activity.getString(R.string.metadata_max_listeners, new Object[]{
				Integer.valueOf(metadata.getMaxListeners())
			})).append(newline).append(activity.getString(R.string.metadata_bitrate, new Object[]{
				Integer.valueOf(metadata.getBitrate())
			})).toString();
		} else {
			// Without usable metadata the status text is empty, so the dialog shows no stream
			// details.
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		// Stream metadata has no tag fields, so they are cleared to drop any earlier lookup.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		// The description always comes from the item, whatever the lookup returned.
		activity.trackInfoDescription = item.getDescription();
		// A new dialog starts at the top; the lookup is over, so nothing is left pending.
		Radio56225.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Radio56225.clearInfoTask(activity);
		Radio56225.clearTrackInfoItem(activity);
		// The dialog is shown last, after every field is set, so it reads complete values.
		activity.showDialog(2);
	}
}
