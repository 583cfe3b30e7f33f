/*
 * Tests the bitmap memory cache's byte limit, eviction order and behavior under concurrent use,
 * and how AsyncImageView loads through the image loader: a cached bitmap at once, an uncached one
 * fetched from the datastore with start and complete callbacks, and a missing record leaving the
 * stub. The view test installs a new loader over its own cache in Overlay.sImageLoader so it can
 * seed and inspect that cache.
 */
package ms.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import io.winch.android.Namespace;
import io.winch.android.util.AsyncImageView;
import io.winch.android.util.ImageLoadCallback;
import io.winch.android.util.ImageLoader;
import io.winch.android.util.core.BitmapMemoryCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ms.overlay.core.Overlay;

import org.junit.Test;

/** The image loader's states and its memory cache's limit. */
public class ImageLoaderTest extends AppTestCase {

    private static Bitmap bitmap(int side) {
        // ARGB_8888 takes four bytes a pixel, so side 10 is 400 bytes and side 20 is 1600.
        return Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void cacheEvictsLeastRecentlyReadAndKeepsNothingOverLimit() {
        // 1000 bytes hold two 10-pixel bitmaps (800) but not three (1200).
        BitmapMemoryCache cache = new BitmapMemoryCache(1000);
        Bitmap a = bitmap(10);
        cache.put("a", a);
        cache.put("b", bitmap(10));
        // Reading a makes b the least recently read, so adding c evicts b rather than a.
        cache.get("a");
        cache.put("c", bitmap(10));
        assertNull(cache.get("b"));
        assertSame(a, cache.get("a"));
        assertNotNull(cache.get("c"));
        // 1600 bytes exceed the whole limit, so nothing is kept for it.
        cache.put("big", bitmap(20));
        assertNull(cache.get("big"));
    }

    /** Threads that put and read at once neither break the cache nor skew its byte count. */
    @Test
    public void cacheKeepsItsCountWhenThreadsPutAtOnce() throws Exception {
        // 4000 bytes hold ten 400-byte bitmaps while each thread cycles through 40 keys, so puts
        // keep evicting.
        BitmapMemoryCache cache = new BitmapMemoryCache(4000);
        Bitmap small = bitmap(10);
        List<Throwable> failures = Collections.synchronizedList(new ArrayList<>());
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            String name = "t" + t + ":";
            threads[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < 3000; i++) {
                        // Each thread writes its own 40 keys and reads the one 7 ahead, so
                        // evictions and reads of absent keys overlap across threads.
                        cache.put(name + i % 40, small);
                        cache.get(name + (i + 7) % 40);
                    }
                } catch (Throwable e) {
                    failures.add(e);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(Collections.emptyList(), failures);
        // 31 × 31 × 4 = 3844 bytes fits under 4000 only if the byte count still matches what is
        // held; a count left too high by the threads would reject it.
        Bitmap big = bitmap(31);
        cache.put("big", big);
        assertSame(big, cache.get("big"));
    }

    @Test
    public void showsCachedAtOnceFetchesAbsentRecordsAndKeepsStubForMissingOnes() {
        BitmapMemoryCache cache = new BitmapMemoryCache(1 << 20);
        Overlay.sImageLoader = new ImageLoader(Overlay.sWinch, cache);
        Namespace medium = Overlay.sWinch.getNamespace("11:medium");
        StringBuilder log = new StringBuilder();
        ImageLoadCallback callback = new ImageLoadCallback() {
            public void onImageLoadStart() {
                log.append('s');
            }

            public void onImageLoadFailed() {
                log.append('f');
            }

            public void onImageLoadComplete() {
                log.append('c');
            }
        };
        AsyncImageView view = new AsyncImageView(app, null);

        Bitmap cached = bitmap(5);
        cache.put("11:medium/1103", cached);
        // A bitmap cached under namespace/key is shown synchronously, with no callbacks, which is
        // why the log is still empty before the next load.
        view.loadImage(medium, "1103", R.drawable.stub, callback);
        assertSame(cached, ((BitmapDrawable) view.getDrawable()).getBitmap());

        view.loadImage(medium, "1101", R.drawable.stub, callback);
        waitFor(() -> log.indexOf("c") >= 0);
        assertEquals("sc", log.toString());
        // The fetched image is 32 wide, while the stub is 48, so widths tell them apart.
        assertEquals(32, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        assertNotNull(cache.get("11:medium/1101"));

        // No record exists for 1102, so the load fails and the stub stays; the log gains s then f.
        view.loadImage(medium, "1102", R.drawable.stub, callback);
        waitFor(() -> log.indexOf("f") >= 0);
        assertEquals("scsf", log.toString());
        assertEquals(48, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }
}
