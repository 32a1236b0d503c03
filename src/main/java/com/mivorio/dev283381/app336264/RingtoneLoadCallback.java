/*
 * Handles the result of a metadata fetch for one AudioItem on Radio56197. It closes the progress
 * dialog, writes the title and listener statistics into the screen's trackInfo fields, clears
 * artist, album and year, then shows info dialog 2. The item given at construction always supplies
 * the title and description, whatever metadata arrives. When there is no metadata, the statistics
 * text is empty.
 */
package com.mivorio.dev283381.app336264;

/**
 * Fills the track-info dialog from stream metadata, falling back to the item's own title when none
 * is available.
 */
final class RingtoneLoadCallback
        implements com.mivorio.dev283381.app336264.MetadataListener2 {

    RingtoneLoadCallback(Radio56197 radio, AudioItem audiotrack) {
        this.radio = radio;
        audioTrack = audiotrack;
    }

    public final void onMetadata(com.mivorio.dev283381.app336264.StreamMetadata streammetadata) {
        // The progress dialog goes first, so it closes on every path, including when no metadata
        // arrived.
        radio.removeDialog(3/*PROGRESS_DIALOG*/);
        radio.hideRefreshProgress();
        // Null and the shared empty instance are treated alike, as no metadata.
        if (streammetadata == null || streammetadata == com.mivorio.dev283381.app336264.StreamMetadata.empty()) {
            radio.trackInfoTitle = audioTrack.getTitle();
            radio.trackInfoShoutcast = "";
        } else {
            // The platform separator joins all lines; for example, item "Jazz FM" with song "Blue"
            // gives "Jazz FM", a blank line, then "Blue".
            String lineSeparator = System.getProperty("line.separator");
            String title;
            // The stream's song title goes under the item title after a blank line; an empty song
            // title is left out.
            if (streammetadata.getSongTitle().length() > 0)
                title = (new StringBuilder()).append(audioTrack.getTitle()).append(lineSeparator).append(lineSeparator).append(streammetadata.getSongTitle()).toString();
            else
                title = audioTrack.getTitle();
            radio.trackInfoTitle = title;
            String status;
            // A stream status of 0 reads as offline, and any other value as online.
            if (streammetadata.getStreamStatus() != 0)
                status = radio.getString(R.string.metadata_status_online);
            else
                status = radio.getString(R.string.metadata_status_offline);
            // Builds one line each for status, current/unique listeners, peak, max and bitrate, in
            // that order.
            radio.trackInfoShoutcast = (new StringBuilder()).append(status).append(lineSeparator).append(radio.getString(R.string.metadata_current_listeners, new Object[]{
                    Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
            })).append(lineSeparator).append(radio.getString(R.string.metadata_peak_listeners, new Object[]{
                    Integer.valueOf(streammetadata.getPeakListeners())
            })).append(lineSeparator).append(radio.getString(R.string.metadata_max_listeners, new Object[]{
                    Integer.valueOf(streammetadata.getMaxListeners())
            })).append(lineSeparator).append(radio.getString(R.string.metadata_bitrate, new Object[]{
                    Integer.valueOf(streammetadata.getBitrate())
            })).toString();
        }
        // Stream metadata has no artist, album or year, so these are cleared so values from an
        // earlier track do not show.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        // The description always comes from the item, because this metadata carries none.
        radio.trackInfoDescription = audioTrack.getDescription();
        // The now-playing display is refreshed before the dialog opens, so both show the same
        // title.
        radio.updateNowPlaying();
        // The flag is set before the dialog is shown, and the dismiss listeners clear it again.
        radio.showingTrackInfo = true;
        radio.resetTrackInfo();
        radio.showDialog(2/*INFO_DIALOG*/);
    }

    /**
     * The screen whose trackInfo fields and dialogs this callback fills.
     */
    final Radio56197 radio;
    final AudioItem audioTrack;
}
