/*
 * Lets list scrolling hide and show a design-library floating action button: attachToListView
 * installs a HideOnScrollListener whose setShown calls the button's own show and hide.
 */
package com.alrora.autolink.helper;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.widget.AbsListView;

/**
 * The log list's FAB: it hides while the list scrolls down.
 */
public class CustomFloatingActionButton extends FloatingActionButton {

    public CustomFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachToListView(AbsListView listView, ScrollDirectionCallback callback,
                                 AbsListView.OnScrollListener onScrollListener) {
        // The listener registers itself on the list in its constructor, so no reference to it is
        // kept here; it replaces the list's scroll listener and forwards events to
        // onScrollListener.
        new HideOnScrollListener(listView, callback, onScrollListener) {
            @Override
            void setShown(boolean shown) {
                if (shown)
                    show();
                else
                    hide();
            }
        };
    }
}
