/*
 * Builds the track-info dialog's text from stream metadata for one item. It closes dialog 3 and
 * hides the progress, then sets the trackInfo fields and refreshes the views. It then marks the
 * dialog as showing, updates now playing and shows dialog 2. The title and description come from
 * the item, and the song line and listener and bitrate block come from the metadata.
 */
package com.mivorio.dev283381.app336264;

final class Radio56217MetadataCallback implements MetadataListener2 {
	final Radio56217 radio;
	final AudioItem item;

	Radio56217MetadataCallback(Radio56217 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final StreamMetadata metadata) {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		// Only null or the exact StreamMetadata.empty() instance counts as missing, because the
		// test compares references. Missing metadata yields the plain item title and an empty
		// status block.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			final String lineEnding = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// A non-empty song title is appended after a blank line. Example: "Jazz FM" and
				// "Blue" become "Jazz FM", an empty line, then "Blue".
				radio.trackInfoTitle = item.getTitle() + lineEnding + lineEnding + metadata.getSongTitle();
			} else {
				radio.trackInfoTitle = item.getTitle();
			}
			final StringBuilder shoutcast = new StringBuilder();
			// Zero means offline, and every other value means online.
			if (metadata.getStreamStatus() != 0) {
				shoutcast.append(radio.getString(R.string.metadata_status_online)).append(lineEnding);
			} else {
				shoutcast.append(radio.getString(R.string.metadata_status_offline)).append(lineEnding);
			}
			shoutcast.append(radio.getString(R.string.metadata_current_listeners,
					new Object[]{metadata.getCurrentListeners(), metadata.getUniqueListeners()})).append(lineEnding);
			shoutcast.append(radio.getString(R.string.metadata_peak_listeners, new Object[]{metadata.getPeakListeners()})).append(lineEnding);
			shoutcast.append(radio.getString(R.string.metadata_max_listeners, new Object[]{metadata.getMaxListeners()})).append(lineEnding);
			shoutcast.append(radio.getString(R.string.metadata_bitrate, new Object[]{metadata.getBitrate()}));
			radio.trackInfoShoutcast = shoutcast.toString();
		} else {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		// Tag fields are always reset here, because stream metadata does not provide them.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.updateNowPlaying();
		radio.showDialog(2);
	}
}
