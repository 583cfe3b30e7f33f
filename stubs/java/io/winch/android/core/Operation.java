// Stand-in for the datastore SDK, which can't be had here.
package io.winch.android.core;

public interface Operation {
    void run();
    void cancel();
}
