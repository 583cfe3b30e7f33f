/*
 * Draws one catalog row: a cover image, a sync badge, and a container that holds a percentage
 * label over a darkened cover while a sync runs. The adapter calls init once after inflation. On
 * each bind it calls loadImage and setSyncMark, then either cleanState with setStillState,
 * setProgress, or cleanState with setDisabledState. The label is created lazily and dropped again
 * by cleanState.
 */
package ms.overlay.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calvidex.views.CoverImageView;
import com.calvidex.views.MSTextView;

import io.winch.android.Namespace;

import ms.overlay.R;
import ms.overlay.util.Utils;

public class CatalogListCell extends RelativeLayout {

    private LinearLayout syncingContainer;
    private RelativeLayout syncIndicator;
    private CoverImageView catalogImage;
    private MSTextView syncText;
    /**
     * Format for the label: 42 becomes 42%.
     */
    private static String syncTextString = "%d%%";
    private Activity mActivity;

    public CatalogListCell(Context context) {
        super(context);
    }

    public CatalogListCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CatalogListCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must run before any other method; the child view fields stay null until then.
     */
    public void init(Activity activity) {
        this.mActivity = activity;
        this.syncingContainer = (LinearLayout)findViewById(R.id.syncing_container);
        this.catalogImage = (CoverImageView)findViewById(R.id.catalog_cover);
        this.syncIndicator = (RelativeLayout)findViewById(R.id.sync_indicator);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void loadImage(Namespace namespace, String itemId) {
        this.catalogImage.loadImage(namespace, itemId);
    }

    public void setSyncMark(boolean will) {
        if (will) {
            this.syncIndicator.setVisibility(View.VISIBLE);
        } else {
            this.syncIndicator.setVisibility(View.GONE);
        }
    }

    public void setProgress(int value) {
        // Semi-transparent black drawn over the cover so the white label stays readable.
        this.catalogImage.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP); // 77 := alpha value

        if (this.syncText == null) {
            this.syncText = new MSTextView(mActivity, null);
            this.syncText.setTextColor(getResources().getColor(android.R.color.white));
            this.syncText.setGravity(Gravity.CENTER);
            this.syncText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }

        String syncProgress = String.format(syncTextString, value);
        // Values outside 0 to 100 keep the previous text, or no text on a freshly created label.
        if (value >= 0 && value <= 100) {
            this.syncText.setText(syncProgress);
        }

        // The label is added only to an empty container, so repeated calls do not stack labels.
        if (this.syncingContainer.getChildCount() == 0) {
            this.syncingContainer.addView(this.syncText);
        }
    }

    public void setDisabledState() {
        // Semi-transparent white over the cover fades rows that are disabled during a sync.
        this.catalogImage.setColorFilter(0x77FFFFFF, PorterDuff.Mode.SRC_ATOP); // 77 := alpha value
    }

    public void setStillState() {
        this.catalogImage.clearColorFilter();
    }

    public void cleanState() {
        // Dropping the reference makes the next setProgress build a new label.
        this.syncingContainer.removeAllViews();
        if (this.syncText != null) {
            this.syncText.setText(null);
            this.syncText = null;
        }
    }

    public void activateTransientState() {
        // Needs a label already created by setProgress; transient state is only touched on
        // JellyBean and later.
        if (Utils.hasJellyBean() && !this.syncText.hasTransientState()) {
            this.syncText.setHasTransientState(true);
        }
    }

    public void deactivateTransientState() {
        if (Utils.hasJellyBean() && this.syncText.hasTransientState()) {
            this.syncText.setHasTransientState(false);
        }
    }
}
