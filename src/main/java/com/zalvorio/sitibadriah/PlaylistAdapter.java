/*
 * Feeds a RecyclerView from a Playlist that may be swapped or absent. With no playlist the list is
 * empty; otherwise each row shows an item's title and is activated when the playlist reports it as
 * the current track. Rows are inflated from the layout id given at construction and must hold a
 * TextView with id row_title. Taps and context-menu requests on a row go to the optional listeners
 * along with the row's adapter position, so the owner decides what they do.
 */
package com.zalvorio.sitibadriah;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * List rows of a playlist: the track title, with the playlist's current track marked as activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemSelected(int position);
    }

    public interface ContextMenuListener
    {
        void onBuildContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Null means no playlist; set by the constructor and by swapPlaylist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public AudioItem getItem(int position)
    {
        return (playlist != null ? playlist.getItem(position) : null);
    }

    public void swapPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every visible row is rebound, so titles and the activated mark follow the new playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Passing false leaves attaching the row to the RecyclerView, which adds it itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);

        holder.titleView.setText(item != null ? item.title : null);
        // Reached only while a playlist is set, since the count is 0 otherwise; the activated
        // state lets the row layout highlight the current track.
        holder.itemView.setActivated(playlist.isCurrentTrack(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView titleView;

        RowHolder(View view)
        {
            super(view);
            titleView = (TextView) view.findViewById(R.id.row_title);
            view.setOnClickListener(this);
            // The menu is shown by the activity's window, so its selection reaches
            // Activity.onContextItemSelected.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position can be RecyclerView.NO_POSITION (-1) while the row is being removed,
            // and it is passed on unchanged.
            if (itemClickListener != null)
                itemClickListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            if (contextMenuListener != null)
                contextMenuListener.onBuildContextMenu(menu, getAdapterPosition());
        }
    }
}
