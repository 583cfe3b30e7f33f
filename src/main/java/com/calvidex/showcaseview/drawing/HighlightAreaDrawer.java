/*
 * Contract for erasing a rectangular highlight area on a canvas and reporting the rectangle last
 * drawn.
 */
package com.calvidex.showcaseview.drawing;

import android.graphics.Canvas;
import android.graphics.Rect;

public interface HighlightAreaDrawer {

    void drawShowcase(Canvas canvas, float x, float y, float width, float height);
    int getShowcaseWidth();
    int getShowcaseHeight();
    Rect getShowcaseRect();

}
