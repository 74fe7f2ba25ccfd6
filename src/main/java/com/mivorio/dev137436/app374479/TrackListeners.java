/*
 * The audio screens' list adapter: one TrackItemBinding row per playlist item, the current one
 * activated. A tap goes to the TrackSelectListener; a long press opens the row's context menu,
 * which the TrackContextListener fills.
 */
package com.mivorio.dev137436.app374479;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev137436.app374479.databinding.TrackItemBinding;

/**
 * Binds each row from the playlist field. With no playlist the item count is 0, so RecyclerView
 * binds no row, and onBindViewHolder can read the playlist without a null check.
 */
public class TrackListeners extends RecyclerView.Adapter<ItemHandler>
{
    public interface TrackSelectListener
    {
        void onTrackSelected(int index);
    }

    public interface TrackContextListener
    {
        void populateContextMenu(ContextMenu menu, int index);
    }

    private final TrackSelectListener selectListener;
    private final TrackContextListener contextListener;
    private Playlist playlist;
    /**
     * May be null. TrackViewModel then treats every item as status NONE and shows the plain track
     * icon.
     */
    private CacheSource cacheSource;

    public TrackListeners(Context context, TrackSelectListener selectListener, TrackContextListener contextListener, Playlist playlist)
    {
        this(context, selectListener, contextListener, playlist, null);
    }

    public TrackListeners(Context context, TrackSelectListener selectListener, TrackContextListener contextListener, Playlist playlist, CacheSource cacheSource)
    {
        this.selectListener = selectListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
    }

    /** Where the rows read their items' download status and progress. */
    public void setCacheSource(CacheSource cacheSource)
    {
        this.cacheSource = cacheSource;
        // Every row is rebound because each TrackViewModel reads its status from the source only
        // once, when it is built.
        notifyDataSetChanged();
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinding also moves the activated mark to the new playlist's current index.
        notifyDataSetChanged();
    }

    public Object getItem(int index)
    {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public ItemHandler onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final ItemHandler holder = new ItemHandler(new TrackItemBinding(null,
                LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false)));
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                // The position is read when the menu opens, not when the holder was made, so it
                // follows moves of the row. RecyclerView reports NO_POSITION when the row has
                // none.
                contextListener.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemHandler holder, int position)
    {
        // Set on every bind, both ways, because recycled holders keep the activated state of the
        // row they showed before.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
        // A new view model is built on each bind, so it picks up the current cache status.
        holder.binding.setVariable(8, new TrackViewModel(playlist.getItem(position), holder, selectListener, cacheSource));
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }
}
