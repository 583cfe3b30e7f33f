// Stand-in for the datastore SDK, which can't be had here.
package io.winch.android;

public class LoadElement {

    private final String mName;
    private final String mKey;

    public LoadElement(String name, String key) {
        mName = name;
        mKey = key;
    }

    public String getName() {
        return mName;
    }

    public String getKey() {
        return mKey;
    }
}
