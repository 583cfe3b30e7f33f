/*
 * Wraps a view and reads its centre and size on every call, so the showcase follows layout
 * changes.
 */
package com.calvidex.showcaseview.targets;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

/**
 * Reads the view's place when asked, so a view laid out later is still found.
 */
public class ViewTarget {

    private final View mView;

    public ViewTarget(View view, Activity activity) {
        mView = view;
    }

    /**
     * Centre of the view in window coordinates.
     */
    public Point getPoint() {
        int[] location = new int[2];
        mView.getLocationInWindow(location);
        // Example: a view at (100, 40) with size 60x20 gives the centre (130, 50). Integer
        // division drops a half pixel for odd sizes.
        return new Point(location[0] + mView.getWidth() / 2, location[1] + mView.getHeight() / 2);
    }

    public int getWidth() {
        return mView.getWidth();
    }

    public int getHeight() {
        return mView.getHeight();
    }
}
