/*
 * An AsyncImageView with only the context-and-attributes constructor, the one layout inflation
 * uses.
 */
package com.calvidex.views;

import android.content.Context;
import android.util.AttributeSet;

import io.winch.android.util.AsyncImageView;

/**
 * The catalog cover of a catalog list cell.
 */
public class CoverImageView extends AsyncImageView {

    public CoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
