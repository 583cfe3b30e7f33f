/*
 * Builds a dimmed overlay that is added full-screen to the activity's decor view.
 * insertShowcaseView sets the target, options and text, attaches the overlay, then posts the show
 * callback. Each draw repaints a reused bitmap with the dim colour, the highlight over the
 * target's current centre and size, and the text, and then draws the child button layout above it.
 * A button click removes the overlay from its parent and then reports hide. mOptions is set only
 * by insertShowcaseView, and onTouchEvent reads it, so instances are expected to come from that
 * factory.
 */
package com.calvidex.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calvidex.showcaseview.drawing.HighlightAreaDrawer;
import com.calvidex.showcaseview.drawing.HighlightAreaDrawerImpl;
import com.calvidex.showcaseview.drawing.TextDrawer;
import com.calvidex.showcaseview.drawing.TextDrawerImpl;
import com.calvidex.showcaseview.targets.ViewTarget;

import ms.overlay.R;

/**
 * Full-screen overlay that darkens the activity, leaves a clear hole over the target with an
 * arrow and a text below it, and closes with the button of R.layout.showcase_bottom.
 */
public class ShowcaseView extends RelativeLayout implements View.OnClickListener {

    /**
     * ARGB black with alpha 0xB0 (176 of 255). It is erased into the buffer before every draw.
     */
    private static final int BACKGROUND_COLOR = 0xB0000000;

    private ViewTarget mTarget;
    private ConfigOptions mOptions;
    private OnShowcaseEventListener mEventListener;
    private HighlightAreaDrawer mHighlightAreaDrawer;
    private TextDrawer mTextDrawer;
    /**
     * Off-screen buffer matching the measured size. It is reallocated only when the size changes
     * and reused on every other frame.
     */
    private Bitmap mBackground;

    public static class ConfigOptions {
        /**
         * When true, touches outside the button do not reach the views below.
         */
        public boolean block = true;
    }

    public ShowcaseView(Context context) {
        super(context);
        // Both drawers live as long as this view. The text drawer is given the highlight drawer
        // and the screen density.
        mHighlightAreaDrawer = new HighlightAreaDrawerImpl(context);
        mTextDrawer = new TextDrawerImpl(getResources().getDisplayMetrics().density, mHighlightAreaDrawer);
        mTextDrawer.setTextStyling(context, R.style.TextAppearance_ShowcaseView_Text);

        // Inflating with this as root but attachToRoot false makes RelativeLayout params without
        // adding the view. The cast on the next line depends on that.
        View bottom = LayoutInflater.from(context).inflate(R.layout.showcase_bottom, this, false);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottom.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(bottom, lp);
        // This view is the click listener, and the click closes the overlay.
        bottom.findViewById(R.id.showcase_button).setOnClickListener(this);
    }

    /**
     * Sets the fields that dispatchDraw and onTouchEvent read, then attaches the overlay over the
     * whole decor view. options must not be null, because every touch reads options.block.
     */
    public static ShowcaseView insertShowcaseView(ViewTarget target, Activity activity, int textResId, ConfigOptions options) {
        final ShowcaseView sv = new ShowcaseView(activity);
        sv.mTarget = target;
        sv.mOptions = options;
        sv.mTextDrawer.setText(activity.getString(textResId));
        ((ViewGroup) activity.getWindow().getDecorView()).addView(sv,
                new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Posted, so the listener set right after insertion hears it.
        sv.post(new Runnable() {
            @Override
            public void run() {
                // The listener is still null if none was set before the posted task runs; then the
                // show goes unreported.
                if (sv.mEventListener != null) {
                    sv.mEventListener.onShowcaseViewShow(sv);
                }
            }
        });
        return sv;
    }

    public void setOnShowcaseEventListener(OnShowcaseEventListener listener) {
        mEventListener = listener;
    }

    /**
     * Returns false when there is no target, or when the target has zero width or height because
     * it has not been laid out yet. A draw then dims the whole screen with no hole.
     */
    public boolean hasShowcaseView() {
        return mTarget != null && mTarget.getWidth() > 0 && mTarget.getHeight() > 0;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Before the first measure both values are 0, so only the children are drawn.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (width > 0 && height > 0) {
            if (mBackground == null || mBackground.getWidth() != width || mBackground.getHeight() != height) {
                mBackground = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            // Erasing every frame removes the hole and text of the last frame, so a target that
            // moved leaves no trace.
            mBackground.eraseColor(BACKGROUND_COLOR);
            Canvas bgCanvas = new Canvas(mBackground);
            // The target is read on each draw, so it may be laid out after insertion.
            if (hasShowcaseView()) {
                Point p = mTarget.getPoint();
                mHighlightAreaDrawer.drawShowcase(bgCanvas, p.x, p.y, mTarget.getWidth(), mTarget.getHeight());
            }
            // The text position is recomputed from the full overlay size on every draw.
            mTextDrawer.calculateTextPosition(width, height, this);
            mTextDrawer.draw(bgCanvas);
            // The buffer is drawn before super.dispatchDraw so that the button children end up on
            // top of the dim layer.
            canvas.drawBitmap(mBackground, 0, 0, null);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes any touch the children did not take, so the views under the
        // overlay get nothing. Returning false lets the touch go to them.
        return mOptions.block;
    }

    @Override
    public void onClick(View v) {
        // Once the view is removed its parent is null. A repeat click then skips the removal but
        // still reports hide.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (mEventListener != null) {
            mEventListener.onShowcaseViewHide(this);
        }
    }
}
