// Stand-in for the datastore SDK, which can't be had here.
package io.winch.android.core;

import android.os.Handler;
import android.os.Looper;

import io.winch.android.LoadElement;
import io.winch.android.Winch;
import io.winch.android.WinchError;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Copies the appended records from the remote folder into the local namespaces; listeners are
 * called on the main looper.
 */
public class LoadOperation implements Operation {

    private final Winch mWinch;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<LoadElement> mElements = new ArrayList<LoadElement>();
    private final List<Winch.LoadListener> mListeners = new CopyOnWriteArrayList<Winch.LoadListener>();
    private volatile boolean mCancelled = false;

    public LoadOperation(Winch db) throws WinchError {
        mWinch = db;
    }

    public void append(LoadElement e) {
        mElements.add(e);
    }

    public void addListener(Winch.LoadListener l) {
        mListeners.add(l);
    }

    public void removeListener(Winch.LoadListener l) {
        mListeners.remove(l);
    }

    @Override
    public void run() {
        final ArrayList<LoadElement> elements = new ArrayList<LoadElement>(mElements);
        report(l -> l.onLoadStart(elements));
        try {
            File root = Winch.remoteRoot();
            for (int i = 0; i < elements.size() && !mCancelled; i++) {
                LoadElement e = elements.get(i);
                File f = new File(new File(root, e.getName()), e.getKey());
                if (!f.isFile()) {
                    throw new WinchError(WinchError.REMOTE_NOT_FOUND, "no remote record " + e.getName() + "/" + e.getKey());
                }
                mWinch.getNamespace(e.getName()).put(e.getKey(), Files.readAllBytes(f.toPath()));
                final float progress = (i + 1f) / elements.size();
                report(l -> l.onLoadProgress(elements, progress));
            }
            report(l -> l.onLoadComplete(elements));
        } catch (WinchError e) {
            report(l -> l.onLoadFailed(elements, e));
        } catch (IOException e) {
            final WinchError error = new WinchError(WinchError.NO_CONNECTION, e.toString());
            report(l -> l.onLoadFailed(elements, error));
        }
    }

    @Override
    public void cancel() {
        mCancelled = true;
    }

    private void report(final Consumer<Winch.LoadListener> call) {
        mHandler.post(() -> {
            if (!mCancelled) {
                for (Winch.LoadListener l : mListeners) {
                    call.accept(l);
                }
            }
        });
    }
}
