/*
 * Binds a Playlist to RecyclerView rows inflated from a layout the caller chooses. Each row holder
 * looks up its three TextViews once and registers itself for taps and long-press menus, passing
 * the row's adapter position to the two listeners given to the constructor. setPlaylist swaps the
 * data and rebinds every row, and a null playlist shows as an empty list.
 */
package com.beldatro.Saadlamjarredsong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// Rows of a playlist: title, description and, on the current track, the playback state.
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface OnItemClickListener
    {
        void onTrackClick(int position);
    }

    public interface OnItemContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater            inflater;
    private final OnItemClickListener       clickListener;
    private final OnItemContextMenuListener menuListener;
    private final int                       rowLayoutRes;
    /**
     * Not final, because setPlaylist replaces it; null means no rows.
     */
    private Playlist                        playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener menuListener, Playlist playlist, int rowLayoutRes)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Positions and the current-track marker may all differ, so the whole list is rebound.
        notifyDataSetChanged();
    }

    // The AudioItem at position, null outside the list
    public Object getItem(int position)
    {
        return ( playlist != null ) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return ( playlist != null ) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // Only called for positions below getItemCount, which is zero while playlist is null, so
        // playlist is set here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Other rows get an empty string, which clears state text left on a recycled holder.
        holder.state.setText(playlist.isCurrentIndex(position) ? playlist.state.toString() : "");
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row)
        {
            super(row);
            // The layout passed to the constructor must contain all three of these ids.
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position is read at tap time rather than stored at bind, so it follows inserts
            // and moves.
            clickListener.onTrackClick(getAdapterPosition());
        }

        // Long-press: the screen fills the menu for this row
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
