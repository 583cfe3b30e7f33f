// Stand-in for the datastore SDK, which can't be had here.
package io.winch.android;

public class SyncElement {

    private final String mName;
    private final String mPolicy;

    public SyncElement(String name, String policy) {
        mName = name;
        mPolicy = policy;
    }

    public String getName() {
        return mName;
    }

    public String getPolicy() {
        return mPolicy;
    }
}
