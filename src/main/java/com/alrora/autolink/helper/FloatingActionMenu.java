/*
 * Lets list scrolling hide and show a clans FloatingActionMenu with animation, while the
 * MoveUpwardBehavior default behavior is applied when the menu sits in a CoordinatorLayout.
 */
package com.alrora.autolink.helper;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.widget.AbsListView;

/**
 * The schedule list's FAB menu: it hides while the list scrolls down and stays above a Snackbar.
 */
@CoordinatorLayout.DefaultBehavior(MoveUpwardBehavior.class)
public class FloatingActionMenu extends com.github.clans.fab.FloatingActionMenu {

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachToListView(AbsListView listView, ScrollDirectionCallback callback,
                                 AbsListView.OnScrollListener onScrollListener) {
        // Replaces the list's current scroll listener. Pass the caller's own listener as
        // onScrollListener so its events still arrive, and callback, when not null, hears the
        // direction changes.
        new HideOnScrollListener(listView, callback, onScrollListener) {
            @Override
            void setShown(boolean shown) {
                // The true argument makes showMenu and hideMenu animate.
                if (shown)
                    showMenu(true);
                else
                    hideMenu(true);
            }
        };
    }
}
