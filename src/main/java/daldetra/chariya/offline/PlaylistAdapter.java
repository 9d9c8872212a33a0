/*
 * Builds one RecyclerView row per track of a Playlist and binds it from the playlist's current
 * index and playerState, which are read again each time a row binds. When the current track or the
 * player state changes, rows show it only after the adapter is notified. setPlaylist swaps the
 * whole list. Taps and long presses go through TrackViewHolder to the two listeners, keyed by
 * adapter position.
 */
package daldetra.chariya.offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the screen's row layout, which holds the TextViews
 * {@code audio_row_title} and {@code audio_row_description}. The current track's row is activated
 * and its title bold; while it plays its title starts with "\u25B6 ". A tap plays the track, a long
 * press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * May be null. getItemCount then returns 0, so RecyclerView never asks onBindViewHolder to
     * bind a row, which uses playlist without a null check.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new list may differ in size and order from the old one, so every row is rebound
        // rather than only the changed ones.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // The current index and player state are shared with whoever drives playback; a row
        // reflects them only as of its last bind.
        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlayerState state = playlist.playerState;
        // Preparing counts as playing, so the marker appears as soon as the track starts loading,
        // not only once sound begins.
        boolean playing = current && (state == AudioService.PlayerState.Playing
                || state == AudioService.PlayerState.Preparing);
        holder.itemView.setActivated(current);
        holder.title.setText(playing ? "\u25B6 " + item : item.toString());
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // An empty description hides its view, so the row shrinks to the title alone.
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * An inner class, so each holder reaches the adapter's two listeners.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            // The row layout must contain both ids; otherwise findViewById returns null.
            title = (TextView) row.findViewById(R.id.audio_row_title);
            description = (TextView) row.findViewById(R.id.audio_row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives NO_POSITION while the row is being removed or a data change
            // awaits layout, so no stale index reaches the listener.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onTrackClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The same guard as for taps, so the menu is built only for a row that still has a
            // position.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        }
    }
}
