// Stand-in for the camera recognizer SDK, which can't be had here.
package com.calvidex.android;

public class CalvidexError extends Exception {

    private final int mCode;

    public CalvidexError(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getErrorCode() {
        return mCode;
    }
}
