// Stand-in for the camera recognizer SDK, which can't be had here.
package com.calvidex.android;

public class Result {

    public static final int TYPE_IMAGE = Integer.MIN_VALUE;

    private final int mType;
    private final String mValue;

    public Result(int type, String value) {
        mType = type;
        mValue = value;
    }

    public int getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }
}
