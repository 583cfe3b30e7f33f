/*
 * Erases a transparent rectangle centred on a point from a canvas and draws an arrow drawable just
 * past its right edge. drawShowcase recomputes the stored rectangle on every call, so the size
 * getters and getShowcaseRect report the most recent draw and return an empty rectangle before the
 * first one.
 */
package com.calvidex.showcaseview.drawing;

import static com.calvidex.showcaseview.drawing.DrawerDimension.SV_ARROW_HEIGHT;
import static com.calvidex.showcaseview.drawing.DrawerDimension.SV_ARROW_WIDTH;
import static com.calvidex.showcaseview.drawing.DrawerDimension.SV_MARGIN_H;
import static com.calvidex.showcaseview.drawing.DrawerDimension.SV_MARGIN_V;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import ms.overlay.R;

public class HighlightAreaDrawerImpl implements HighlightAreaDrawer {

    private Context mContext;
    private Paint mEraser;
    private Rect mShowcaseRect;
    private Drawable mIndicatorDrawable;

    public HighlightAreaDrawerImpl(Context context) {
        mContext = context;
        // CLEAR mode makes drawRect wipe canvas pixels to fully transparent instead of painting
        // them, so content beneath the overlay shows through; the colour and alpha settings have
        // no visible effect.
        PorterDuffXfermode blender = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        mEraser = new Paint();
        mEraser.setColor(0xFFFFFF);
        mEraser.setAlpha(0);
        mEraser.setXfermode(blender);
        mEraser.setAntiAlias(true);
        mShowcaseRect = new Rect();
        mIndicatorDrawable = context.getResources().getDrawable(R.drawable.showcase_arrow);
    }

    @Override
    public void drawShowcase(Canvas canvas, float x, float y, float width, float height) {
        // The rectangle is width by height, centred on (x, y) and truncated to ints. For example,
        // x=100 and width=50 give left 75 and right 125.
        mShowcaseRect.left = (int) (x - width / 2f);
        mShowcaseRect.top = (int) (y - height / 2f);
        mShowcaseRect.right = (int) (x + width / 2f);
        mShowcaseRect.bottom = (int) (y + height / 2f);
        canvas.drawRect(mShowcaseRect, mEraser);

        // draw the indicator
        float metricScale = mContext.getResources().getDisplayMetrics().density;
        // The constants are in dp, and multiplying by density converts them to truncated pixels.
        // For example, 30 at density 2.0 gives a 60 px margin.
        int margin_vertical = Float.valueOf(SV_MARGIN_V * metricScale).intValue();
        int margin_horizontal = Float.valueOf(SV_MARGIN_H * metricScale).intValue();
        int dw = Float.valueOf(SV_ARROW_WIDTH * metricScale).intValue();
        int dh = Float.valueOf(SV_ARROW_HEIGHT * metricScale).intValue();

        Rect indicatorRect = new Rect();
        // The arrow starts margin_horizontal to the right of the highlight's right edge and
        // margin_vertical above its bottom edge, and is dw by dh pixels.
        indicatorRect.left = (int) (x + width / 2f + margin_horizontal);
        indicatorRect.top = (int) (y + height / 2f - margin_vertical);
        indicatorRect.right = (int) (x + width / 2f + margin_horizontal + dw);
        indicatorRect.bottom = (int) (y + height / 2f - margin_vertical + dh);
        mIndicatorDrawable.setBounds(indicatorRect);
        mIndicatorDrawable.draw(canvas);
    }

    @Override
    public int getShowcaseWidth() {
        return mShowcaseRect.width();
    }

    @Override
    public int getShowcaseHeight() {
        return mShowcaseRect.height();
    }

    @Override
    public Rect getShowcaseRect() {
        // This returns the mutable field itself, so callers see later updates from drawShowcase,
        // and any edits they make change it too.
        return mShowcaseRect;
    }
}
