/*
 * Renders a centred, styled caption below the highlighted area. calculateTextPosition fills a
 * shared three-float array with the left offset, top offset and wrap width, reading the highlight
 * rectangle from the HighlightAreaDrawer, and draw consumes that array. draw shows nothing until
 * setText has stored non-empty text. setTextStyling must come before setText, because setText
 * captures whatever span is current when it wraps the text.
 */
package com.calvidex.showcaseview.drawing;

import static com.calvidex.showcaseview.drawing.DrawerDimension.SV_ARROW_WIDTH;
import static com.calvidex.showcaseview.drawing.DrawerDimension.SV_PADDING;
import static com.calvidex.showcaseview.drawing.DrawerDimension.SV_TEXT_OFFSET;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

import com.calvidex.showcaseview.ShowcaseView;

import ms.overlay.util.UIUtils;

public class TextDrawerImpl implements TextDrawer {

    /**
     * Holds the left offset, top offset and layout width in pixels, in that order; all are zero
     * until calculateTextPosition runs.
     */
    private float[] mBestTextPosition = new float[3];

    private TextAppearanceSpan mTextSpan;
    private final TextPaint mPaintText;
    private float mDensityScale;
    private DynamicLayout mDynamicTextLayout;
    private CharSequence mText;
    private HighlightAreaDrawer mHighlightAreaDrawer;

    public TextDrawerImpl(float densityScale, HighlightAreaDrawer drawer) {
        mDensityScale = densityScale;
        mHighlightAreaDrawer = drawer;

        mPaintText = new TextPaint();
        mPaintText.setAntiAlias(true);
        mPaintText.setTypeface(UIUtils.dinpro_bold);
    }

    @Override
    public void draw(Canvas canvas) {
        if(!TextUtils.isEmpty(mText)) {
            // Draw the text on the screen, recreating its layout on each draw.
            float[] textPosition = mBestTextPosition;

            canvas.save();
            // The layout is rebuilt at draw time using the width from the last
            // calculateTextPosition call, and each wrapped line is centred within that width.
            mDynamicTextLayout = new DynamicLayout(mText, mPaintText, (int) textPosition[2], Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);

            canvas.translate(textPosition[0], textPosition[1]);
            mDynamicTextLayout.draw(canvas);

            canvas.restore();
        }
    }

    @Override
    public void calculateTextPosition(int canvasWidth, int canvasHeight, ShowcaseView showcaseView) {
        // Without a showcase target an empty rect is used, so bottom is 0 and the text starts
        // SV_TEXT_OFFSET dp below the top of the canvas.
        Rect showcaseRect = (showcaseView.hasShowcaseView()) ? mHighlightAreaDrawer.getShowcaseRect() : new Rect();

        // text starts at the left padding, beneath the showcase area
        mBestTextPosition[0] = SV_PADDING * mDensityScale;
        mBestTextPosition[1] = showcaseRect.bottom + SV_TEXT_OFFSET * mDensityScale;
        // For example, a 1080 px canvas at density 3 gives 1080 - 144 = 936 px of width and a 72
        // px left offset.
        mBestTextPosition[2] = canvasWidth - SV_ARROW_WIDTH * mDensityScale;
    }

    @Override
    public void setText(CharSequence text) {
        // Null text is ignored and any earlier caption is kept. The span covers the whole string,
        // so later setTextStyling calls do not restyle text that is already set.
        if (text != null) {
            SpannableString ssbText = new SpannableString(text);
            ssbText.setSpan(mTextSpan, 0, ssbText.length(), 0);
            mText = ssbText;
        }
    }

    @Override
    public void setTextStyling(Context context, int appearanceId) {
        mTextSpan = new TextAppearanceSpan(context, appearanceId);
    }
}
