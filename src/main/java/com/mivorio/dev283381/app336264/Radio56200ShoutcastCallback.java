/*
 * Turns stream metadata into the radio's track-info fields and shows dialog 2, first removing
 * dialog 3 and hiding the refresh indicator. Artist, album and year are always blanked. The title
 * and a multi-line stream summary come from the metadata when there is any.
 */
package com.mivorio.dev283381.app336264;

final class Radio56200ShoutcastCallback implements MetadataListener2 {
	final Radio56200 radio;
	final AudioItem item;
	Radio56200ShoutcastCallback(Radio56200 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public void onMetadata(StreamMetadata metadata) {
	    radio.removeDialog(3);
		radio.hideRefreshProgress();
		
		// The empty() check compares by reference, so only that exact instance or null counts as
		// no metadata.
		if ((metadata == null) || (metadata == StreamMetadata.empty())) {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		} else {
			String newLine = System.getProperty("line.separator");
			String title = "";
			if (metadata.getSongTitle().length() > 0) {
				// For example, item title Jazz FM and song title Blue give Jazz FM, two line
				// separators, then Blue.
				title = item.getTitle() + newLine + newLine + metadata.getSongTitle();
				radio.trackInfoTitle = title; 
			} else {
				title = item.getTitle();
				radio.trackInfoTitle = title;
			}
			
			StringBuilder shoutcast = new StringBuilder();
			String status = "";
			// Any non-zero stream status is shown as online.
			if (metadata.getStreamStatus() != 0) {
				status = radio.getString(R.string.metadata_status_online);
			} else {
				status = radio.getString(R.string.metadata_status_offline);
			}
			shoutcast.append(status);
			shoutcast.append(newLine);
			String listeners = radio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners());
			shoutcast.append(listeners);
			shoutcast.append(newLine);
			String peakListeners = radio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners());
			shoutcast.append(peakListeners);
			shoutcast.append(newLine);
			String maxListeners = radio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners());
			shoutcast.append(maxListeners);
			shoutcast.append(newLine);
			String bitrate = radio.getString(R.string.metadata_bitrate, metadata.getBitrate());
			shoutcast.append(bitrate);
			// The summary has five lines (status, listeners, peak, max and bitrate), joined with
			// no trailing separator.
			radio.trackInfoShoutcast = shoutcast.toString();
		}

		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		
		radio.trackInfoDescription = item.getDescription();

		radio.updateNowPlaying();

		radio.showingTrackInfo = true;
		radio.savePlaybackState();
		radio.showDialog(2);
	}
}
