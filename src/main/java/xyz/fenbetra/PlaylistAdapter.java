package xyz.fenbetra;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows the items of a playlist as rows: each row has the episode's title, its cache state, the
 * player's state when it is the current track, and how far it was listened to (the time, and a bar
 * when the episode's length is known). The current track's row is marked. A click and a long press
 * on a row are handed to the listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Told when a row is clicked.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Asked to fill the context menu of a long-pressed row.
     */
    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /** The list shown; may be null, which shows no rows. */
    public Playlist playlist;

    private final Context context;
    private final LayoutInflater inflater;
    private final OnItemClickListener itemClickListener;
    private final OnContextMenuListener contextMenuListener;
    //  Gives each row's cache state and listening progress; null while the cache service is not
    //  bound, and then the rows show neither.
    private CacheController cacheController;

    /**
     * Constructor.
     *
     * @param context Context
     * @param itemClickListener told of row clicks, may be null
     * @param contextMenuListener fills the rows' context menus, may be null
     * @param playlist list to show, may be null
     * @param cacheController cache to read, may be null
     */
    public PlaylistAdapter(Context context, OnItemClickListener itemClickListener,
                           OnContextMenuListener contextMenuListener, Playlist playlist,
                           CacheController cacheController) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheController = cacheController;
    }

    /**
     * Show another list.
     *
     * @param playlist list to show, may be null
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Read the cache state from another cache, or from none.
     *
     * @param cacheController cache to read, may be null
     */
    public void setCacheController(CacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(R.layout.playlist_row, parent, false);
        final ViewHolder holder = new ViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (itemClickListener != null && position >= 0)
                    itemClickListener.onItemClick(position);
            }
        });
        // Setting the listener also makes the row long-clickable, and a long press shows the menu.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (contextMenuListener != null && position >= 0)
                    contextMenuListener.onCreateContextMenu(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        boolean current = playlist != null && playlist.isAt(position);

        String title = item != null ? item.title : null;
        holder.title.setText(title != null && title.length() > 0 ? title : context.getString(R.string.track_has_no_title));
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);

        // Cache state: the status text, nothing for NONE or without a cache.
        String statusText = "";
        int progress = -1;
        if (item != null && cacheController != null) {
            CacheItem.Status status = cacheController.getStatus(item.uri);
            if (status != null)
                statusText = status.getText(context);
            progress = cacheController.getProgress(item.uri);
        }
        holder.status.setText(statusText);
        holder.status.setVisibility(statusText.length() > 0 ? View.VISIBLE : View.GONE);

        // Play state: only the current track has one, and Stopped shows nothing.
        String playText = "";
        if (current)
            playText = getPlayStateText(playlist.playerState);
        holder.playState.setText(playText);
        holder.playState.setVisibility(playText.length() > 0 ? View.VISIBLE : View.GONE);

        // Listening progress is in milliseconds and the duration in seconds. The time listened
        // shows whenever there is some; the bar also needs the duration, which the player records
        // once it has prepared the track.
        holder.listened.setText(progress > 0 ? TimeFormatter.formatMillis(progress) : "");
        holder.listened.setVisibility(progress > 0 ? View.VISIBLE : View.GONE);
        if (item != null && progress >= 0 && item.duration > 0) {
            int max = item.duration * 1000;
            holder.progress.setMax(max);
            holder.progress.setProgress(Math.min(progress, max));
            holder.progress.setVisibility(View.VISIBLE);
        } else {
            holder.progress.setVisibility(View.GONE);
        }
    }

    /**
     * @param state player state, may be null
     * @return the text shown for the state; empty for Stopped
     */
    private String getPlayStateText(AudioService.PlaybackState state) {
        if (state == null)
            return "";
        switch (state) {
            case Preparing:
                return context.getString(R.string.buffering);
            case Playing:
                return context.getString(R.string.status_playing);
            case Paused:
                return context.getString(R.string.status_paused);
            default:
                return "";
        }
    }

    /**
     * The views of one row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;
        final TextView playState;
        final TextView listened;
        final ProgressBar progress;

        /**
         * @param itemView row made from the playlist_row layout
         */
        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.playlist_row_title);
            status = itemView.findViewById(R.id.playlist_row_status);
            playState = itemView.findViewById(R.id.playlist_row_play_state);
            listened = itemView.findViewById(R.id.playlist_row_listened);
            progress = itemView.findViewById(R.id.playlist_row_progress);
        }
    }
}
