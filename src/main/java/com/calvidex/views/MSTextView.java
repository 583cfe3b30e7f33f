/*
 * Applies one of two app typefaces when the view is built from attributes.
 */
package com.calvidex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import ms.overlay.R;
import ms.overlay.util.UIUtils;

/**
 * A TextView in the app's typeface: bold when its boldFont attribute is true, else medium.
 */
public class MSTextView extends TextView {

    public MSTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attribute defaults to false, which gives medium. The TypedArray is recycled before
        // its value is used.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MSTextView);
        boolean bold = a.getBoolean(R.styleable.MSTextView_boldFont, false);
        a.recycle();
        // These typefaces are loaded by UIUtils.initTypeface in Overlay.onCreate, before any
        // activity inflates this view.
        setTypeface(bold ? UIUtils.dinpro_bold : UIUtils.dinpro_medium);
    }
}
