package com.alrora.autolink.helper;

import android.widget.AbsListView;

/**
 * What attachToListView sets on a list: it hides its view when the list scrolls down and shows it
 * when it scrolls up, tells the callback, and hands every scroll event on to the given listener.
 */
abstract class HideOnScrollListener extends AbstractScrollListener {

    private final ScrollDirectionCallback callback;
    private final AbsListView.OnScrollListener onScrollListener;

    HideOnScrollListener(AbsListView listView, ScrollDirectionCallback callback,
                         AbsListView.OnScrollListener onScrollListener) {
        this.callback = callback;
        this.onScrollListener = onScrollListener;
        setListView(listView);
        listView.setOnScrollListener(this);
    }

    abstract void setShown(boolean shown);

    @Override
    void onScrollDown() {
        setShown(false);
        if (callback != null)
            callback.onScrollDown();
    }

    @Override
    void onScrollUp() {
        setShown(true);
        if (callback != null)
            callback.onScrollUp();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (onScrollListener != null)
            onScrollListener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        if (onScrollListener != null)
            onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
}
