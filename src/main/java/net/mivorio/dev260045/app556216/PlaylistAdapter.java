package net.mivorio.dev260045.app556216;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a station's track list, from the station's row layout. A row shows the track's
 * title and description and an icon for its state: the current track, else queued or kept in the
 * audio cache. A tap goes to the ItemClickListener. A long press builds the row's context menu:
 * the row's playback items, the screen's items (ContextMenuListener), then the download items the
 * track and its cache state allow. The screens' onContextItemSelected handle these groups (15, a
 * second play, is not offered).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Context-menu groups; the item id is the row's position. Pause and stop act only on the playing list. */
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_QUEUE_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_MARK_FOR_DELETION = 18;
    static final int GROUP_DELETE = 19;

    /** The audio cache index every station screen selects. */
    static final String CACHE_FILE = "audio_cache.dat";

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, @LayoutRes int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at the position, null outside the list. */
    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : null);
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        int icon = 0;
        if (current) {
            icon = R.drawable.ic_play;
        } else if (isDownloading(item)) {
            icon = R.drawable.ic_row_queued;
        } else if (isCached(item)) {
            icon = R.drawable.ic_row_cached;
        }
        holder.status.setImageResource(icon);
    }

    private static CacheItem cacheItem(AudioItem item) {
        if (!item.isDownloadable() || item.type.isLiveStream()) {
            return null;
        }
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    private static boolean isDownloading(AudioItem item) {
        CacheItem entry = cacheItem(item);
        return entry != null && (entry.state == CacheItem.CacheState.QUEUED || entry.state == CacheItem.CacheState.DOWNLOADING);
    }

    private static boolean isCached(AudioItem item) {
        CacheItem entry = cacheItem(item);
        return entry != null && entry.cached;
    }

    /** Adds the row's playback items, the screen's items, then the row's download items. */
    void createContextMenu(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item != null) {
            menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
            if (playlist.isCurrentIndex(position)) {
                menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            }
        }
        if (menuListener != null) {
            menuListener.onCreateItemContextMenu(menu, position);
        }
        CacheItem entry = item != null ? cacheItem(item) : null;
        if (entry == null) {
            return;
        }
        if (entry.state == CacheItem.CacheState.QUEUED || entry.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (entry.cached) {
            menu.add(GROUP_MARK_FOR_DELETION, position, 0, R.string.audio_context_menu_mark_for_deletion);
            menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
        } else {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_QUEUE_DOWNLOAD, position, 0, R.string.audio_context_menu_queue_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (ImageView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                createContextMenu(menu, position);
            }
        }
    }
}
