/*
 * Keeps decoded bitmaps in memory under string keys, bounded by a byte budget rather than an entry
 * count. The map is kept in access order, so each get moves an entry to the back and trimToSize
 * evicts from the front, the least recently used. The running byte total in size rises on each
 * put, falls for a replaced value and for each eviction, and is reset by clear. The public methods
 * are synchronized, so these updates happen under one lock.
 */
package io.winch.android.util.core;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import io.winch.android.util.MemoryCache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class BitmapMemoryCache implements MemoryCache {

	private final static String TAG = BitmapMemoryCache.class.getSimpleName();
	
	/**
	 * Upper bound for the heap-based estimate: 2 × 10 × 1024 × 1024 = 20971520 bytes, i.e. 20 MB.
	 */
	private static final int MAX_MEM_CACHE_SIZE = 2 * 10 * 1024 * 1024;
    private final Map<String, Bitmap> map;

    private final int maxSize;
    /**
     * Sum of getBitmapBytes over every held value; trimToSize brings it back to maxSize or below
     * after each put.
     */
    private int size;

    /**
     * Sizes the cache from the device's heap class; see calculateMemoryCacheSize.
     */
    public BitmapMemoryCache(Context context) {
        this(calculateMemoryCacheSize(context));
    }

    public BitmapMemoryCache(int maxSize) {
    	Log.d(TAG, "Memory cache will use up to " + (maxSize / 1024.0 / 1024.0) + " MB");
        
    	if (maxSize <= 0) {
            throw new IllegalArgumentException("Max size must be positive.");
        }

        this.maxSize = maxSize;
        // The third argument, true, puts the LinkedHashMap in access order, which the eviction
        // loop in trimToSize relies on.
        this.map = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
    }

	@Override
	public synchronized Bitmap get(String key) {
		Bitmap value = null;
		try {
			// A null key prints a stack trace and returns null instead of throwing; a key that
			// isn't present also yields null.
			if (key == null) {
				throw new NullPointerException("key == null");
			} else if (map.containsKey(key)) {
				value = map.get(key);
			}
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
		
		return value;
	}

	@Override
	public synchronized void put(String key, Bitmap value) {
		try {
			if (key == null || value == null) {
				throw new NullPointerException("key == null || bitmap == null");
			}
			
			// The new value is counted before insertion and any replaced value is subtracted
			// after, so putting the same key again is not counted twice.
			size += getBitmapBytes(value);
			
			Bitmap previous = map.put(key, value);
			if(previous != null) {
				size -= getBitmapBytes(previous);
			}
			
			// Trimming runs after every insert, so one large bitmap can evict several older ones,
			// and a bitmap larger than maxSize evicts everything, itself included.
			trimToSize(maxSize);
		}
		catch(NullPointerException ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void trimToSize(int maxSize) {
        Log.i(TAG, "MemoryCache size=" + size + " length=" + map.size());

        while (true) {
            String key;
            Bitmap value;

            // A negative total, or a nonzero total with no entries left, means the byte counts
            // have gone out of step.
            if (size < 0 || (this.map.isEmpty() && size != 0)) {
                throw new IllegalStateException(getClass().getName()
                        + ".sizeOf() is reporting inconsistent results!");
            }
            
            if (size <= maxSize || map.isEmpty()) {
                break;
            }

            // Evict the least recently accessed entry.
        	Map.Entry<String, Bitmap> toEvict = map.entrySet().iterator().next();
        	key = toEvict.getKey();
        	value = toEvict.getValue();
        	map.remove(key);
        	size -= getBitmapBytes(value);
        }
    }

	@Override
	public synchronized void clear() {
		try {
			map.clear();
			size = 0;
		}
		catch(NullPointerException ex)
		{
			ex.printStackTrace();
		}
	}
	
    private static int getBitmapBytes(Bitmap bitmap) {
    	
        int result;
        // From API 12 the platform reports the byte count directly; before that, bytes per row ×
        // height gives it, e.g. 400 × 100 = 40000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            result = BitmapHoneycombMR1.getByteCount(bitmap);
        } else {
            result = bitmap.getRowBytes() * bitmap.getHeight();
        }
        // Clamping at zero keeps a put from ever lowering the total.
        if (result < 0) {
            result = 0;
        }
        
        return result;
    }

    private static int calculateMemoryCacheSize(Context context) {
    	
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = am.getMemoryClass();
        
        // Apps that request a large heap get the larger memory class from API 11 on.
        if (largeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            memoryClass = ActivityManagerHoneycomb.getLargeMemoryClass(am);
        }
        
        // Use 1/7th of the available memory for this memory cache.
        int size = 1024 * 1024 * memoryClass / 7;
        
        // Limit image cache to 20 MB.
        size = Math.min(size, MAX_MEM_CACHE_SIZE);
        
        // Example: a memory class of 64 gives 67108864 / 7 = 9586980 bytes; 256 gives 38347922,
        // which the cap cuts to 20971520.
        return size;
    }

    /**
     * The newer API call sits in its own class and is reached only after the SDK check in
     * getBitmapBytes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private static class BitmapHoneycombMR1 {
        static int getByteCount(Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class ActivityManagerHoneycomb {
        static int getLargeMemoryClass(ActivityManager activityManager) {
            return activityManager.getLargeMemoryClass();
        }
    }

}
