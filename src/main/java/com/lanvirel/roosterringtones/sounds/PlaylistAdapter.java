/*
 * Backs a RecyclerView with a Playlist, reading the row count, titles and current-track highlight
 * from it at bind time, so changes show only after the adapter is notified. Each TrackHolder sends
 * clicks and context-menu creation to the two listeners given at construction, along with the
 * holder's adapter position at that moment.
 */
package com.lanvirel.roosterringtones.sounds;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track, titled as the playlist says, with the current track in bold. A tap selects
 * the track and a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface TrackSelectionListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Package-private and may be null; getItemCount then reports no rows, so onBindViewHolder
     * never reads a null playlist.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final TrackSelectionListener selectionListener;
    private final ContextMenuListener menuListener;

    public PlaylistAdapter(Context context, TrackSelectionListener selectionListener,
                           ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectionListener = selectionListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * Replaces the list wholesale; notifyDataSetChanged rebinds every visible row because the
     * adapter cannot tell which tracks changed.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem track = playlist.getTrack(position);
        boolean current = playlist.isCurrentIndex(position);
        // Rows are recycled, so a missing track still sets an empty title instead of leaving the
        // previous row's text.
        holder.titleView.setText((track != null) ? track.title : "");
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Activated state lets a state-aware row background mark the current track alongside the
        // bold typeface.
        holder.itemView.setActivated(current);
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;

        TrackHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.track_row_title);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is read at click time and can be RecyclerView.NO_POSITION (-1)
            // while the row is being removed; it is passed on unchanged.
            selectionListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
