/*
 * Binds each Playlist position to a row inflated from rowLayoutRes, through a ViewHolder that also
 * sends taps and long presses back as adapter positions. A null playlist counts as empty in
 * getItemCount and getItem. setPlaylist swaps the data and redraws every row.
 */
package com.Evnotro.Dj2020;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a {@link Playlist} as rows (title and description, the current track in
 * bold). A tap reports the row to the ItemClickListener; a long press opens the activity's context
 * menu with the items the ContextMenuCreator adds, whose clicks reach onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * May be null, in which case taps do nothing; the position passed is read when the tap
     * happens, not when the row was bound.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * May be null, in which case a long press adds no items to the menu.
     */
    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuCreator contextMenuCreator;
    /**
     * The layout must hold TextViews with the ids row_title and row_description, because
     * ViewHolder looks both up and casts them.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener itemClickListener,
                           final ContextMenuCreator contextMenuCreator, final Playlist playlist, final int rowLayoutRes) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuCreator = contextMenuCreator;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, so the current-track highlight also follows
     * the new playlist; null empties the list.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at an adapter position, null when there is none. */
    public Object getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Returning 0 for a null playlist means RecyclerView never calls onBindViewHolder then, so
        // binding can use playlist without a check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the row layout's layout params apply.
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final AudioItem item = playlist.getItem(position);
        final boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Both branches set a typeface, so a recycled holder that was bold for the old current
        // track goes back to normal.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A null or empty description, such as "", hides the second line entirely (GONE), so the
        // row takes only the title's height.
        holder.description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
        // Like the bold title, set on every bind, so recycled rows drop the state.
        holder.itemView.setActivated(current);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(final View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            // The menu is built by the window of the activity, which receives the item clicks.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            if (itemClickListener != null)
                itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuCreator != null)
                contextMenuCreator.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
