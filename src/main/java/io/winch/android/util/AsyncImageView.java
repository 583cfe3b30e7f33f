/*
 * Records the namespace, key and callback of the latest request, then hands itself to the shared
 * ImageLoader, which reads them back through the getters. A new request overwrites all three
 * fields. The loader compares key and namespace name before setting a decoded bitmap, so results
 * of older requests are dropped.
 */
package io.winch.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import io.winch.android.Namespace;

import ms.overlay.core.Overlay;

/**
 * An ImageView showing the image stored under a key of a datastore namespace, loaded off the main thread.
 */
public class AsyncImageView extends ImageView {

    private Namespace mNamespace;
    private String mImageKey;
    private ImageLoadCallback mListener;

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadImage(Namespace namespace, String key) {
        // A stub id of 0 means no stub.
        loadImage(namespace, key, 0, null);
    }

    public void loadImage(Namespace namespace, String key, int stubResId) {
        loadImage(namespace, key, stubResId, null);
    }

    /**
     * The stub, when given, shows until the image arrives and stays if it fails.
     */
    public void loadImage(Namespace namespace, String key, int stubResId, ImageLoadCallback callback) {
        mNamespace = namespace;
        mImageKey = key;
        mListener = callback;
        // With no stub, the previous image stays on screen until the new bitmap is set.
        if (stubResId != 0) {
            setImageResource(stubResId);
        }
        // Overlay.sImageLoader must already exist; the application creates it in onCreate.
        Overlay.sImageLoader.load(this);
    }

    public String getImageKey() {
        return mImageKey;
    }

    public Namespace getNamespace() {
        return mNamespace;
    }

    public ImageLoadCallback getListener() {
        return mListener;
    }
}
