// Stand-in for RecyclerViewPager's LoopRecyclerViewPager (com.lsjwzh:recyclerviewpager, not
// served): the real RecyclerView, which keeps the position it was last sent to as the item now
// shown. Paging by fling is not imitated, so its settings change nothing.
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * No looping here: the real pager repeats the adapter's items without end.
 */
public class LoopRecyclerViewPager extends RecyclerView {
    private int currentPosition;

    public LoopRecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTriggerOffset(float triggerOffset) {
    }

    public void setFlingFactor(float flingFactor) {
    }

    public void setSinglePageFling(boolean singlePageFling) {
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public void scrollToPosition(int position) {
        currentPosition = position;
        super.scrollToPosition(position);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        currentPosition = position;
        super.smoothScrollToPosition(position);
    }
}
