/*
 * A string-keyed bitmap store. ImageLoader fills it after each decode and empties it on close.
 */
package io.winch.android.util;

import android.graphics.Bitmap;

public interface MemoryCache {
    Bitmap get(String key);
    void put(String key, Bitmap value);
    void clear();
}
