// Stand-in for the datastore SDK, which can't be had here.
package io.winch.android;

import android.util.Log;

public class WinchError extends Exception {

    public static final int CLOSED = 1;
    public static final int KEY_NOT_FOUND = 2;
    public static final int REMOTE_NOT_FOUND = 3;
    public static final int NO_CONNECTION = 10;

    private final int mCode;

    public WinchError(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getErrorCode() {
        return mCode;
    }

    public void log() {
        Log.e("Winch", mCode + ": " + getMessage());
    }
}
