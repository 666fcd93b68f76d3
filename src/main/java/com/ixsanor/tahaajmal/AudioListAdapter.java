/*
 * Binds each AudioItem of a Playlist to a row inflated from a layout the caller chooses; that
 * layout must contain row_title and row_description views. Taps and long-press menus go to the two
 * listeners along with the row's current adapter position. setPlaylist swaps the data and redraws
 * every row. A row's selected state follows playlist.isCurrentIndex and is refreshed only when the
 * row is rebound.
 */
package com.ixsanor.tahaajmal;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist. A tap selects the track; a long press opens the track's context menu,
 * whose entries the menu listener adds. The current track's row is shown selected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface OnTrackSelectListener {
        void onTrackSelected(int trackIndex);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int itemIndex);
    }

    static final class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectListener selectListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * May be null, in which case the adapter reports zero rows and getItem returns null.
     */
    private Playlist playlist;

    AudioListAdapter(Context context, OnTrackSelectListener selectListener, OnTrackMenuListener menuListener,
                     Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Declared as returning Object, so callers must cast the result to AudioItem.
     */
    Object getItem(int position) {
        return playlist != null ? playlist.get(position) : null;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row. This is also how the highlight moves when the
        // current track changes.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        // Listeners are attached once per holder, not on each bind. They read the position when
        // the click happens, so a recycled row reports the row it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while an update is
                // pending, and the listener receives that value as it is.
                selectListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The menu listener, not the adapter, adds the entries; it receives the index of
                // the row that was long-pressed.
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Only called for positions below getItemCount, which is zero without a playlist, so
        // playlist is non-null here.
        AudioItem item = playlist.get(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description hides its view with GONE. VISIBLE is set explicitly in the
        // other case because recycled rows may arrive hidden.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // Rows are recycled, so the selected state is set on every bind, to false as well as to
        // true.
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }
}
