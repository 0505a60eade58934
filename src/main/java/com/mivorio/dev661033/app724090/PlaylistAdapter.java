/*
 * Binds a playlist's tracks to rows and builds each row's long-press menu. Each bind looks up the
 * track's cache entry through the static cache lookup, using a file name derived from the hosting
 * context's class, and picks one status text. The row holder forwards taps and menu creation to
 * the screen's listeners. It then appends cache and playback actions, whose group id names the
 * action and whose item id carries the row position. With no playlist, the list is empty.
 */
package com.mivorio.dev661033.app724090;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and what the track is doing, playing or
 * paused, queued, downloading or downloaded. A tap and a long press go to the screen's listeners;
 * on a screen with a cache, the long press menu also offers the cache and playback actions that
 * apply to the row's track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface RowClickListener {
        void onTrackSelected(int position);
    }

    public interface RowMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final RowClickListener clickListener;
    private final RowMenuListener menuListener;
    private final int rowLayout;
    /**
     * This may be null; getItemCount then reports 0 and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, RowClickListener clickListener, RowMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /** The screen's cache, if it has one open: the screen's cache file is named after it. */
    private AudioCacheMap cache() {
        // The name follows the context's class: a context of class X looks up X_cache.dat.
        return AudioCacheService.getCacheMap(context.getClass().getSimpleName() + "_cache.dat");
    }

    private CacheItem cacheItem(AudioItem item) {
        AudioCacheMap cache = cache();
        return cache != null ? cache.getItem(item.url) : CacheItem.empty();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        CacheItem cached = cacheItem(item);
        holder.title.setText(item.title);
        // The status is always set, even to empty, because a recycled row would otherwise keep an
        // earlier track's status.
        String status = "";
        // The order of precedence is: the current track's player state unless it is stopped, shown
        // by its enum name; then a queued or running download; then a copy kept offline.
        if (playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlayerState.Stopped) {
            status = playlist.playerState.name();
        } else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
            status = context.getString(R.string.audio_row_downloading);
        } else if (cached.keepOffline) {
            status = context.getString(R.string.audio_row_downloaded);
        }
        holder.status.setText(status);
        // Only the current row is activated, and every other row is reset when it is rebound.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be -1 while the list is changing; the screen's listener
            // checks the index before using it.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            menuListener.onCreateTrackContextMenu(menu, position);
            // The screen adds its own items first, so its header and info item come before these.
            AudioItem item = playlist != null ? playlist.getItem(position) : null;
            // Only a screen with a cache offers the cache and playback actions.
            if (item == null || cache() == null) {
                return;
            }
            CacheItem cached = cacheItem(item);
            boolean current = playlist.isCurrentIndex(position);
            // Only the current row can be playing or paused. Any other row is treated as stopped,
            // so it is offered Play alone.
            AudioService.PlayerState state = current ? playlist.playerState : AudioService.PlayerState.Stopped;
            boolean downloading = cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING;
            if (item.isCacheable() && !item.type.isLive() && !cached.keepOffline && !downloading) {
                // Group ids 11 to 19 name the action and the item id carries the row position, for
                // the screen's menu handler to read back.
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (downloading) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // Play and Pause exclude each other, so a paused track offers Play, Stop and Restart.
            if (state != AudioService.PlayerState.Playing) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            if (state == AudioService.PlayerState.Playing) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (state != AudioService.PlayerState.Stopped) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            if (cached.keepOffline) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }
}
