/*
 * Presents the rows of one Playlist held by reference, so changes to that playlist's items or
 * current index show after notifyDataSetChanged. setPlaylist swaps the instance and refreshes the
 * list at once.
 */
package com.mivorio.dev283381.app336264;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of a playlist: the title (the URI when there is none) and the description, with the current track
 * (the selection that prev / next move, or the track the service plays) marked (activated, play indicator).
 */
class PlaylistAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int rowLayoutResId;
    private Playlist playlist;

    PlaylistAdapter(Context context, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /** Shows another playlist (for example the service's instance) in the same list. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist shows zero rows, so getItem and getView are not asked for any position.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given and inflates only when none is.
        View row = convertView != null ? convertView : inflater.inflate(rowLayoutResId, parent, false);
        AudioItem item = playlist.getItem(position);
        ((TextView) row.findViewById(R.id.row_title)).setText(item.toString());
        ((TextView) row.findViewById(R.id.row_description)).setText(item.getDescription());
        // Both marks are set on every call, because a recycled row may still carry the previous
        // row's marks.
        boolean current = playlist.isCurrentIndex(position);
        row.setActivated(current);
        row.findViewById(R.id.row_playing).setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        return row;
    }
}
