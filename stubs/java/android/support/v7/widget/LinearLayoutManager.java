// Stand-in for the Android Support Library's android.support.v7.widget.LinearLayoutManager
// (recyclerview-v7, not on Maven Central): the vertical layout of the RecyclerView stand-in.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager
{
    public LinearLayoutManager(Context context)
    {
    }

    public int findFirstCompletelyVisibleItemPosition()
    {
        return ( recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.firstCompletelyVisibleRow() );
    }

    public void scrollToPosition(int position)
    {
        // Drops the scroll while unattached, unlike the library.
        if ( recyclerView != null )
            recyclerView.scrollToRow(position);
    }
}
