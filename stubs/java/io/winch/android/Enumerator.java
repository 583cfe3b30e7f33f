// Stand-in for the datastore SDK, which can't be had here.
package io.winch.android;

public abstract class Enumerator {

    public byte[] data;

    public int next() {
        return 0;
    }

    public int next(byte[] data) {
        return next();
    }
}
