// Stand-in for the Android Support Library's android.support.v7.widget.RecyclerView (recyclerview-v7,
// not on Maven Central): a scrolling vertical list holding one row view per adapter item; every
// notifyDataSetChanged re-binds all rows.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays every adapter item out as its own row in a vertical LinearLayout inside a ScrollView,
 * keeping one holder per item; unlike RecyclerView, off-screen rows are never recycled.
 */
public class RecyclerView extends ScrollView
{
    public static final int NO_POSITION = -1;

    final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private int pendingScrollPosition = NO_POSITION;

    public RecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHasFixedSize(boolean hasFixedSize)
    {
        // Only a hint for the real list's layout passes: the size of this one never follows its rows.
    }

    /**
     * Only links the manager back to this list; unlike RecyclerView, no measuring or placing of
     * children is handed to it.
     */
    public void setLayoutManager(LayoutManager layout)
    {
        layout.recyclerView = this;
    }

    public Adapter getAdapter()
    {
        return adapter;
    }

    public void setAdapter(Adapter adapter)
    {
        if ( this.adapter != null )
            this.adapter.recyclerView = null;
        for ( ViewHolder holder : holders )
            holder.position = NO_POSITION;
        holders.clear();
        rows.removeAllViews();
        this.adapter = adapter;
        if ( adapter != null )
            adapter.recyclerView = this;
        bindRows();
    }

    @SuppressWarnings("unchecked")
    private void bindRows()
    {
        int count = ( adapter == null ? 0 : adapter.getItemCount() );
        while ( holders.size() > count )
        {
            holders.remove(holders.size() - 1).position = NO_POSITION;
            rows.removeViewAt(rows.getChildCount() - 1);
        }
        while ( holders.size() < count )
        {
            // Always passes view type 0, since this stub has no getItemViewType, unlike
            // RecyclerView.
            ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
            holders.add(holder);
            rows.addView(holder.itemView);
        }
        for ( int position = 0; position < count; position++ )
        {
            ViewHolder holder = holders.get(position);
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
        }
    }

    // The row's place is known only after layout, so the scroll waits for it.
    void scrollToRow(int position)
    {
        pendingScrollPosition = position;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if ( pendingScrollPosition >= 0 && pendingScrollPosition < rows.getChildCount() )
            scrollTo(0, rows.getChildAt(pendingScrollPosition).getTop());
        pendingScrollPosition = NO_POSITION;
    }

    int firstCompletelyVisibleRow()
    {
        int top = getScrollY();
        int bottom = top + getHeight();
        for ( int position = 0; position < rows.getChildCount(); position++ )
        {
            View row = rows.getChildAt(position);
            if ( row.getTop() >= top && row.getBottom() <= bottom )
                return position;
        }
        return NO_POSITION;
    }

    public abstract static class Adapter<VH extends ViewHolder>
    {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged()
        {
            if ( recyclerView != null )
                recyclerView.bindRows();
        }
    }

    public abstract static class ViewHolder
    {
        public final View itemView;
        private int position = NO_POSITION;

        public ViewHolder(View itemView)
        {
            this.itemView = itemView;
        }

        public final int getAdapterPosition()
        {
            return position;
        }
    }

    public abstract static class LayoutManager
    {
        RecyclerView recyclerView;
    }
}
