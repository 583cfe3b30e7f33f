// Stand-in for the datastore SDK, which can't be had here.
package io.winch.android;

import android.database.Cursor;
import android.database.DatabaseUtils;

/**
 * The records of one namespace in the local database.
 */
public class Namespace {

    private final Winch mWinch;
    private final String mName;

    Namespace(Winch winch, String name) {
        mWinch = winch;
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public byte[] get(String key) throws WinchError {
        Cursor c = mWinch.database().rawQuery(
                "SELECT value FROM records WHERE namespace = ? AND key = ?", new String[] {mName, key});
        try {
            if (!c.moveToFirst()) {
                throw new WinchError(WinchError.KEY_NOT_FOUND, "no key " + key + " in " + mName);
            }
            return c.getBlob(0);
        } finally {
            c.close();
        }
    }

    public void put(String key, byte[] value) throws WinchError {
        mWinch.database().execSQL("INSERT OR REPLACE INTO records (namespace, key, value) VALUES (?, ?, ?)",
                new Object[] {mName, key, value});
    }

    public void remove(String key) throws WinchError {
        if (mWinch.database().delete("records", "namespace = ? AND key = ?", new String[] {mName, key}) == 0) {
            throw new WinchError(WinchError.KEY_NOT_FOUND, "no key " + key + " in " + mName);
        }
    }

    public int count() throws WinchError {
        return (int)DatabaseUtils.queryNumEntries(mWinch.database(), "records", "namespace = ?", new String[] {mName});
    }

    /**
     * Walks the records in ascending key order until the enumerator returns non-zero.
     */
    public void enumerate(Enumerator e) throws WinchError {
        Cursor c = mWinch.database().rawQuery(
                "SELECT value FROM records WHERE namespace = ? ORDER BY key", new String[] {mName});
        try {
            while (c.moveToNext()) {
                e.data = c.getBlob(0);
                if (e.next(e.data) != 0) {
                    break;
                }
            }
        } finally {
            c.close();
        }
    }
}
