/*
 * Binds each item of a Playlist to a row and follows cache changes while the adapter is attached
 * to a RecyclerView. Attaching binds to AudioCacheService without starting it and registers a
 * local receiver; a new connection or a status broadcast redraws every row, and detaching undoes
 * both. For each remote track, the bound service supplies the cache state that picks the row's
 * status text and the download entries of its long-press menu, while the playlist's current index
 * and player state choose the playback entries.
 */
package com.mivorio.dev335074.app408184;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: title, description and the state of its download in
 * the audio cache, with the current track's row activated. A tap plays the track; a long press
 * opens a context menu that the screen fills, followed by the download and playback entries that
 * apply to the track (groups 11 to 19 of the screens' onContextItemSelected, item id = row).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Action of the local broadcast whose arrival redraws every row; the filter in
     * onAttachedToRecyclerView listens for it.
     */
    private static final String CACHE_STATUS_CHANGE = "com.mivorio.dev335074.app408184.AudioCache.broadcast.STATUS_CHANGE";

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;
    /**
     * Null until the service connects, and again after a disconnect or detach; rows show no cache
     * state while it is null.
     */
    private AudioCacheService cacheService;

    /** Reads the cache states from the cache service while the screen has it running. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service instance the binder refers to, then redraws so that rows show
            // cache states they could not show before.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
        }
    }

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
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

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Flag 0 binds without creating the service, so the connection arrives only while
        // something else keeps the service running.
        context.bindService(new Intent(context, AudioCacheService.class), cacheConnection, 0);
        IntentFilter filter = new IntentFilter(CACHE_STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
        // Unbinding and clearing the field together keep rows from reading a service the adapter
        // no longer holds.
        context.unbindService(cacheConnection);
        cacheService = null;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        // Assumes a non-null playlist, which holds whenever getItemCount() has reported rows.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : context.getString(R.string.track_has_no_title));
        holder.description.setText(item.description);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        int state = cacheStateText(cacheItem(item));
        holder.state.setText(state != 0 ? context.getString(state) : "");
        // A row with no cache state hides the status view completely rather than showing an empty
        // line.
        holder.state.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the row is tapped, not the position it was bound at,
                // so a reused or moved row reports its current index.
                itemClickListener.onItemClick(holder.getLayoutPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int row = holder.getLayoutPosition();
                contextMenuListener.onCreateItemContextMenu(menu, row);
                // The screen's entries come first, and the track entries are added below them.
                addTrackEntries(menu, row);
            }
        });
    }

    /** The track's cache item, or null when the cache service is not running or the track is not remote. */
    private CacheItem cacheItem(AudioItem item) {
        // hasItem() is checked first, so a uri the cache does not track gives null without calling
        // getItem().
        return cacheService != null && item.isRemote() && cacheService.hasItem(item.uri) ? cacheService.getItem(item.uri) : null;
    }

    /**
     * Maps a cache item to a string resource, with 0 meaning no text. Queued and downloading are
     * checked first, then a finished download, then an error, so a downloaded item whose status is
     * ERROR still reads as downloaded.
     */
    private static int cacheStateText(CacheItem cacheItem) {
        if (cacheItem == null) {
            return 0;
        } else if (cacheItem.status == CacheItem.Status.QUEUED) {
            return R.string.cache_state_queued;
        } else if (cacheItem.status == CacheItem.Status.DOWNLOADING) {
            return R.string.cache_state_downloading;
        } else if (cacheItem.downloaded) {
            return R.string.cache_state_downloaded;
        } else if (cacheItem.status == CacheItem.Status.ERROR) {
            return R.string.cache_state_error;
        }
        return 0;
    }

    /** Adds the download and playback entries that can act on the row's track. */
    private void addTrackEntries(ContextMenu menu, int row) {
        AudioItem item = playlist.getItem(row);
        if (item == null) {
            return;
        }
        CacheItem cacheItem = cacheItem(item);
        boolean downloading = cacheItem != null && (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING);
        boolean downloaded = cacheItem != null && cacheItem.downloaded;
        // Download entries appear only for downloadable tracks that are not live streams and have
        // no download queued, running or finished.
        if (item.isDownloadable() && !item.type.isLiveStream() && !downloading && !downloaded) {
            menu.add(11, row, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, row, 0, R.string.audio_context_menu_download);
        }
        // Cancel needs the service because it is the one running the download.
        if (downloading && cacheService != null) {
            menu.add(13, row, 0, R.string.audio_context_menu_cancel_download);
        }
        // Only the current row uses the player's state; every other row counts as stopped and gets
        // only Play. A current row that is Paused gets Resume, Stop and Back to start, and a
        // Playing one gets Pause, Stop and Back to start.
        AudioService.State state = playlist.isCurrentIndex(row) ? playlist.playerState : AudioService.State.Stopped;
        if (state == AudioService.State.Paused) {
            menu.add(15, row, 0, R.string.audio_context_menu_resume);
        } else if (state == AudioService.State.Stopped) {
            menu.add(14, row, 0, R.string.audio_context_menu_play);
        }
        if (state == AudioService.State.Playing) {
            menu.add(16, row, 0, R.string.audio_context_menu_pause);
        }
        if (state != AudioService.State.Stopped) {
            menu.add(17, row, 0, R.string.audio_context_menu_stop);
            menu.add(18, row, 0, R.string.audio_context_menu_back_to_start);
        }
        if (downloaded) {
            menu.add(19, row, 0, R.string.audio_context_menu_delete_download);
        }
    }
}
