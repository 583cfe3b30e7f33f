// Stand-in for the camera recognizer SDK, which can't be had here.
package com.calvidex.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

/**
 * There is no on-device index here: the sync has nothing to fetch and completes.
 */
public class Scanner {

    private static Scanner sScanner;

    public interface SyncListener {
        void onSyncComplete();
        void onSyncFailed(CalvidexError error);
    }

    private Scanner() {
    }

    public static Scanner open(Context context, String fileName) {
        sScanner = new Scanner();
        return sScanner;
    }

    public static Scanner get() throws CalvidexError {
        if (sScanner == null) {
            throw new CalvidexError(1, "scanner not opened");
        }
        return sScanner;
    }

    public static boolean isDeviceCompatible(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public void sync(final SyncListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSyncComplete());
    }
}
