/*
 * Turns list scroll callbacks into up and down events for subclasses. While the first visible item
 * stays the same, it compares the first child's pixel top with the last recorded top and fires
 * only when the change exceeds the threshold. When the first visible item changes, the direction
 * follows the index change. Without setListView the top is always 0, so only item changes fire.
 */
package com.alrora.autolink.helper;

import android.widget.AbsListView;

abstract class AbstractScrollListener implements AbsListView.OnScrollListener {
    private int lastFirstVisibleItem;
    private int lastTop;
    private AbsListView listView;

    /**
     * Defaults to 0, so any pixel change of the first child fires an event.
     */
    private int threshold;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // nothing to track while the list is empty
        if (totalItemCount == 0) {
            return;
        }

        if (isSameFirstItem(firstVisibleItem)) {
            int top = getFirstChildTop();
            // Example: lastTop 0, top -15, threshold 10 gives 15 > 10 with lastTop > top, so
            // onScrollDown fires.
            boolean moreThanDelta = (Math.abs(lastTop - top) > threshold);

            if (moreThanDelta) {
                if (lastTop > top) {
                    onScrollDown();
                } else {
                    onScrollUp();
                }
            }

            // Updated even below the threshold, so small moves are compared step by step rather
            // than summed.
            lastTop = top;

        } else {

            if (firstVisibleItem > lastFirstVisibleItem) {
                onScrollDown();
            } else {
                onScrollUp();
            }

            // Re-bases on the new first child so the next same-item comparison starts from it.
            lastTop = getFirstChildTop();
            lastFirstVisibleItem = firstVisibleItem;

        }

    }

    abstract void onScrollDown();

    abstract void onScrollUp();

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setListView(AbsListView listView) {
        this.listView = listView;
    }

    private boolean isSameFirstItem(int firstVisibleItem) {
        return firstVisibleItem == lastFirstVisibleItem;
    }

    private int getFirstChildTop() {
        return listView != null && listView.getChildAt(0) != null ? listView.getChildAt(0).getTop() : 0;
    }
}
