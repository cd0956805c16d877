// Stands in for the Android support library (android.support.v7.widget.RecyclerView).
package android.support.v7.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.Map;
import java.util.HashMap;

/**
 * A scrolling list of the adapter's rows. A platform ListView inside does the showing and the
 * scrolling; the adapter's view holders are bridged to it.
 */
public class RecyclerView extends FrameLayout {

    /** The list that shows the rows. */
    final ListView listView;
    private Adapter adapter;
    private LinearLayoutManager layoutManager;
    private boolean hasFixedSize;

    /**
     * Constructor used when the view is inflated from a layout.
     *
     * @param context the context
     * @param attrs   the layout attributes
     */
    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Tell the view that the adapter's changes do not change the view's own size. The list
     * does not need the hint; it is kept only.
     *
     * @param hasFixedSize true when the size is fixed
     */
    public void setHasFixedSize(boolean hasFixedSize) {
        this.hasFixedSize = hasFixedSize;
    }

    /**
     * Set the layout manager, which scrolls and reports on this list.
     *
     * @param layout the layout manager
     */
    public void setLayoutManager(LinearLayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
    }

    /**
     * @return the adapter shown, or null
     */
    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Show the adapter's rows.
     *
     * @param adapter the adapter, or null to show nothing
     */
    @SuppressWarnings("rawtypes")
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter == null ? null : new ListBridge(adapter));
    }

    /**
     * Supplies the rows: creates a view holder for a row type, and binds a holder to a
     * position.
     *
     * @param <VH> the view holder type
     */
    public abstract static class Adapter<VH extends ViewHolder> {

        private final DataSetObservable observable = new DataSetObservable();

        /**
         * Create a holder with a new row view.
         *
         * @param parent   the view the row will be shown in
         * @param viewType the row type, from getItemViewType
         * @return the holder
         */
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        /**
         * Show the data of a position in the holder's row.
         *
         * @param holder   the holder
         * @param position the position
         */
        public abstract void onBindViewHolder(VH holder, int position);

        /**
         * @return the number of rows
         */
        public abstract int getItemCount();

        /**
         * @param position a position
         * @return the row type of the position, 0 unless overridden
         */
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Have every row shown again from the adapter's data.
         */
        public final void notifyDataSetChanged() {
            observable.notifyChanged();
        }
    }

    /**
     * Holds a row view and the position it shows.
     */
    public abstract static class ViewHolder {

        /** The row view. */
        public final View itemView;
        int position = -1;
        int itemViewType;

        /**
         * @param itemView the row view
         */
        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /**
         * @return the adapter position this holder shows, or -1 when not bound
         */
        public final int getAdapterPosition() {
            return position;
        }

        /**
         * @return the position of this holder's row in the list, or -1 when not bound
         */
        public final int getLayoutPosition() {
            return position;
        }
    }

    /**
     * Shows a RecyclerView adapter in the ListView: a row view is reused only for a position of
     * the same row type.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private final class ListBridge extends BaseAdapter {

        private final Adapter adapter;
        /** The holder of each row view made so far. */
        private final Map<View, ViewHolder> holders = new HashMap<>();

        ListBridge(Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.observable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.observable.unregisterObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = adapter.getItemViewType(position);
            ViewHolder holder = null;
            if (convertView != null) {
                holder = holders.get(convertView);
                if (holder != null && holder.itemViewType != viewType) {
                    holder = null;
                }
            }
            if (holder == null) {
                holder = adapter.onCreateViewHolder(parent, viewType);
                holder.itemViewType = viewType;
                holders.put(holder.itemView, holder);
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
