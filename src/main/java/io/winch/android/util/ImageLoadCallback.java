/*
 * The three load stages a caller of AsyncImageView.loadImage can pass a listener for.
 */
package io.winch.android.util;

/**
 * Called on the main thread as an AsyncImageView's image loads.
 */
public interface ImageLoadCallback {
    void onImageLoadStart();
    void onImageLoadFailed();
    void onImageLoadComplete();
}
