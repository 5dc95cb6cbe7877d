/*
 * Shows a playlist's episodes in a RecyclerView. Each row gets the item's title, its publication
 * date as read by DateParser, and a status line taken from the playlist's current track and
 * playback status or, for other rows, from the PlaybackState cache. Taps and long presses pass the
 * row's adapter position to the two listeners as an index into the playlist. setPlaylist and
 * setCacheService swap a source and rebind every row.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Rows of a playlist's episodes with their date and cache or playback status. A tap opens an
 * episode; a long press builds the row's context menu through the menu listener.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.RowHolder> {

    interface EpisodeClickListener {
        void onEpisodeClick(int index);
    }

    interface EpisodeMenuListener {
        void onCreateEpisodeMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    private PlaybackState cacheSource;

    EpisodeAdapter(Context context, EpisodeClickListener clickListener, EpisodeMenuListener menuListener,
                   Playlist playlist, PlaybackState cacheSource, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    void setCacheService(PlaybackState cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set or the position is outside it.
     */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so a playlist is set here and the
        // item is not null.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        Date date = item.pubDate != null ? DateParser.parse(item.pubDate) : null;
        // A missing or unreadable pubDate leaves the date empty; only the date part is shown, in
        // the device's format.
        holder.date.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE) : "");
        holder.status.setText(statusOf(position, item));
    }

    private String statusOf(int position, AudioItem item) {
        // The current track shows playing or paused instead of its cache status; once playback is
        // stopped, the current row shows its cache status like the others.
        if (playlist.isCurrent(position) && playlist.playbackStatus != AudioService.PlaybackStatus.Stopped) {
            return playlist.playbackStatus == AudioService.PlaybackStatus.Paused
                    ? CacheItem.CacheStatus.PAUSED.getLabel(context)
                    : CacheItem.CacheStatus.PLAYING.getLabel(context);
        }
        if (cacheSource != null) {
            CacheItem.CacheStatus status = cacheSource.getStatus(item.uri);
            int savedPosition = cacheSource.getSeekPosition(item.uri);
            String label = status.getLabel(context);
            // A saved position above zero is appended as a time, e.g. the label, a space and
            // formatTime(65000); trim removes the space when the label is empty, and -1 or 0 shows
            // the label alone.
            return savedPosition > 0 ? (label + " " + TimeFormatter.formatTime(savedPosition)).trim() : label;
        }
        return "";
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.episode_title);
            date = (TextView) row.findViewById(R.id.episode_date);
            status = (TextView) row.findViewById(R.id.episode_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
            // changing; that value is passed on unchanged.
            clickListener.onEpisodeClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateEpisodeMenu(menu, getAdapterPosition());
        }
    }
}
