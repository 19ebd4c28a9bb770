/*
 * Coordinator behavior that lifts the attached view while a snackbar is shown, so the snackbar
 * does not cover it.
 */
package com.alrora.autolink.helper;

import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;

public class MoveUpwardBehavior extends CoordinatorLayout.Behavior<View> {
    /**
     * Below Honeycomb no dependency matches, so the view never moves.
     */
    private static final boolean supportsTranslation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    // Determine if we are dependent on the SnackbarLayout
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return supportsTranslation && dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Capped at 0 so the view only moves up; e.g. height 144 and translation 0 gives -144.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }
}
