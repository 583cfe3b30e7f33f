/*
 * load first checks the memory cache under "namespace/key". On a miss it builds an ImageLoadTask
 * and probes the local namespace. If the key is there the image is decoded at once; otherwise the
 * task's remote LoadOperation is queued. Both kinds of operation run on a two-thread pool and
 * report through handleState. handleState chains a finished load into a decode. After a decode it
 * caches the bitmap, sets it on the view if the view still wants that image, and recycles the task
 * through a main-thread post.
 */
package io.winch.android.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import io.winch.android.Namespace;
import io.winch.android.Winch;
import io.winch.android.WinchError;
import io.winch.android.core.LoadOperation;
import io.winch.android.util.core.DecodeOperation;
import io.winch.android.util.core.ImageLoadTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows datastore images in AsyncImageViews: from the memory cache, else decoded from the local namespace,
 * else fetched from the remote first (WEAK namespaces) and then decoded.
 */
public class ImageLoader {

    private final Winch mWinch;
    private final MemoryCache mCache;
    /**
     * The two workers carry both fetches and decodes, so at most two of them run at once.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
    /**
     * Bound to the main looper, so task recycling always runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Winch winch, MemoryCache cache) {
        mWinch = winch;
        mCache = cache;
    }

    public Namespace getNamespace(String name) {
        return mWinch.getNamespace(name);
    }

    public void load(AsyncImageView view) {
        // A cache hit sets the bitmap synchronously and skips the task entirely.
        Bitmap cached = mCache.get(cacheKey(view.getNamespace(), view.getImageKey()));
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }

        ImageLoadTask task = new ImageLoadTask();
        task.initializedLoadTask(this, view);
        try {
            // The value is discarded. Only a thrown WinchError matters, and it sends the request
            // down the remote-load path.
            view.getNamespace().get(view.getImageKey());
            decode(task);
        } catch (WinchError e) {
            final LoadOperation operation = task.initLoadOperation(mWinch);
            // When initLoadOperation returns null nothing is queued, and the view keeps what it
            // already shows.
            if (operation != null) {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        operation.run();
                    }
                });
            }
        }
    }

    /**
     * States of ImageLoadTask: 1 load started, 2 bytes in the local namespace, -1 load failed,
     * 3 decode started, 4 decode failed, 5 decoded.
     */
    public void handleState(ImageLoadTask task, int state) {
        // States 1 and 3 need no action here and fall to the default.
        switch (state) {
            case 2:
                decode(task);
                break;
            case 5:
                // The bitmap is cached even when the view has moved on, so a later request for the
                // same image hits the cache.
                mCache.put(cacheKey(task.getNamespace(), task.getImageKey()), task.getImage());
                AsyncImageView view = task.getAttachedImageView();
                // Since the task started, the view may have been given a new key or namespace.
                // Comparing both, with namespaces compared by name, keeps a stale image from
                // replacing the current one.
                if (view != null && task.getImageKey().equals(view.getImageKey())
                        && task.getNamespace().getName().equals(view.getNamespace().getName())) {
                    view.setImageBitmap(task.getImage());
                }
                recycleLater(task);
                break;
            // Failures only free the task; the view keeps its stub or its previous image.
            case -1:
            case 4:
                recycleLater(task);
                break;
            default:
                break;
        }
    }

    public void close() {
        // Interrupts running operations. Any later execute call throws RejectedExecutionException,
        // although cache hits in load still work.
        mExecutor.shutdownNow();
        mCache.clear();
    }

    private void decode(ImageLoadTask task) {
        final DecodeOperation operation = task.getDecodeOperation();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                operation.run();
            }
        });
    }

    /**
     * The task still calls its callback after handleState returns, so it is recycled afterwards.
     */
    private void recycleLater(final ImageLoadTask task) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                task.recycle();
            }
        });
    }

    private static String cacheKey(Namespace namespace, String key) {
        // Example: namespace "thumbs" with key "42" gives "thumbs/42".
        return namespace.getName() + "/" + key;
    }
}
