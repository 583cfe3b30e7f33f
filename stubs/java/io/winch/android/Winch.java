// Stand-in for the datastore SDK, which can't be had here.
package io.winch.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import io.winch.android.core.LoadOperation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Copies namespaces from a remote folder (one sub-folder per namespace, one file per key) into a
 * local SQLite database. Work runs on one background thread; listeners are called on the main looper.
 */
public class Winch {

    public static final String REMOTE_PROPERTY = "winch.remote";

    public final Winch db = this;

    private final SQLiteDatabase mDatabase;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "winch");
        t.setDaemon(true);
        return t;
    });
    /**
     * Each sync registers its listener once more, and each unregisterListener call takes back one.
     */
    private final Map<SyncListener, Integer> mListeners = new HashMap<SyncListener, Integer>();
    private final AtomicInteger mGeneration = new AtomicInteger();

    public interface SyncListener {
        void onDBSyncStart(ArrayList<SyncElement> elemList);
        void onDBSyncProgress(ArrayList<SyncElement> elemList, float value);
        void onDBSyncComplete(ArrayList<SyncElement> elemList);
        void onDBSyncFailed(ArrayList<SyncElement> elemList, WinchError error);
    }

    public interface LoadListener {
        void onLoadStart(ArrayList<LoadElement> elements);
        void onLoadProgress(ArrayList<LoadElement> elements, float progress);
        void onLoadComplete(ArrayList<LoadElement> elements);
        void onLoadFailed(ArrayList<LoadElement> elements, WinchError e);
    }

    private Winch(SQLiteDatabase database) {
        mDatabase = database;
    }

    public static Winch open(Context context, String fileName) {
        File file = context.getDatabasePath(fileName);
        file.getParentFile().mkdirs();
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS records (namespace TEXT NOT NULL, key TEXT NOT NULL, "
                + "value BLOB, PRIMARY KEY (namespace, key))");
        return new Winch(database);
    }

    /**
     * The remote folder named by the REMOTE_PROPERTY system property.
     */
    public static File remoteRoot() throws WinchError {
        String path = System.getProperty(REMOTE_PROPERTY);
        if (path == null || !new File(path).isDirectory()) {
            throw new WinchError(WinchError.NO_CONNECTION, "no remote folder: " + path);
        }
        return new File(path);
    }

    SQLiteDatabase database() throws WinchError {
        if (!mDatabase.isOpen()) {
            throw new WinchError(WinchError.CLOSED, "closed");
        }
        return mDatabase;
    }

    public Namespace getNamespace(String name) {
        return new Namespace(this, name);
    }

    public void sync(final SyncListener listener, String... namespaceAndPolicyPairs) throws WinchError {
        database();
        if (namespaceAndPolicyPairs.length % 2 != 0) {
            throw new IllegalArgumentException("namespace and policy pairs expected");
        }
        final ArrayList<SyncElement> elements = new ArrayList<SyncElement>();
        for (int i = 0; i < namespaceAndPolicyPairs.length; i += 2) {
            String policy = namespaceAndPolicyPairs[i + 1];
            if (!"DEFAULT".equals(policy) && !"WEAK".equals(policy)) {
                throw new IllegalArgumentException("unknown policy " + policy);
            }
            elements.add(new SyncElement(namespaceAndPolicyPairs[i], policy));
        }
        if (listener != null) {
            synchronized (mListeners) {
                mListeners.merge(listener, 1, Integer::sum);
            }
        }
        final int generation = mGeneration.get();
        mExecutor.execute(() -> {
            report(listener, generation, l -> l.onDBSyncStart(elements));
            try {
                File root = remoteRoot();
                ArrayList<File> files = new ArrayList<File>();
                for (SyncElement e : elements) {
                    if ("DEFAULT".equals(e.getPolicy())) {
                        File[] records = new File(root, e.getName()).listFiles();
                        if (records == null) {
                            throw new WinchError(WinchError.REMOTE_NOT_FOUND, "no remote namespace " + e.getName());
                        }
                        Arrays.sort(records);
                        files.addAll(Arrays.asList(records));
                    }
                }
                for (int i = 0; i < files.size(); i++) {
                    if (generation != mGeneration.get()) {
                        return;
                    }
                    File f = files.get(i);
                    getNamespace(f.getParentFile().getName()).put(f.getName(), Files.readAllBytes(f.toPath()));
                    final float progress = (i + 1f) / files.size();
                    report(listener, generation, l -> l.onDBSyncProgress(elements, progress));
                }
                report(listener, generation, l -> l.onDBSyncComplete(elements));
            } catch (WinchError e) {
                report(listener, generation, l -> l.onDBSyncFailed(elements, e));
            } catch (IOException e) {
                final WinchError error = new WinchError(WinchError.NO_CONNECTION, e.toString());
                report(listener, generation, l -> l.onDBSyncFailed(elements, error));
            }
        });
    }

    private void report(final SyncListener listener, final int generation, final Consumer<SyncListener> call) {
        if (listener == null) {
            return;
        }
        mHandler.post(() -> {
            boolean registered;
            synchronized (mListeners) {
                registered = mListeners.containsKey(listener);
            }
            if (generation == mGeneration.get() && registered) {
                call.accept(listener);
            }
        });
    }

    /**
     * Copies one record from the remote into the local namespace in the background.
     */
    public void load(String namespace, String key) throws WinchError {
        database();
        LoadOperation operation = new LoadOperation(db);
        operation.append(new LoadElement(namespace, key));
        mExecutor.execute(operation::run);
    }

    public void unregisterListener(SyncListener listener) {
        synchronized (mListeners) {
            mListeners.computeIfPresent(listener, (l, n) -> n > 1 ? n - 1 : null);
        }
    }

    public void cancelAll() {
        mGeneration.incrementAndGet();
    }

    public void drop(String namespace) throws WinchError {
        database().delete("records", "namespace = ?", new String[] {namespace});
    }

    public void close() throws WinchError {
        SQLiteDatabase database = database();
        cancelAll();
        mExecutor.shutdown();
        try {
            mExecutor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        database.close();
    }
}
