/*
 * Contract for a styled caption: calculateTextPosition lays it out from the canvas size and
 * showcase, then draw renders it.
 */
package com.calvidex.showcaseview.drawing;

import android.content.Context;
import android.graphics.Canvas;

import com.calvidex.showcaseview.ShowcaseView;

public interface TextDrawer {

    void draw(Canvas canvas);
    void calculateTextPosition(int measuredWidth, int measuredHeight, ShowcaseView showcaseView);
    void setText(CharSequence text);
    void setTextStyling(Context context, int appearanceId);

}
