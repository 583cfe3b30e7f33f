/*
 * Starts a Winch sync of the given namespaces and a scanner sync, and merges the two sets of
 * callbacks. Progress is the mean of the Winch progress and a 0-or-1 scanner flag. Completion
 * fires only once both sides are done. The first failure from either side is reported once, and it
 * silences all later progress. The flags are never reset, so one instance serves one launch.
 */
package com.calvidex.util;

import com.calvidex.android.CalvidexError;
import com.calvidex.android.Scanner;

import io.winch.android.SyncElement;
import io.winch.android.Winch;
import io.winch.android.WinchError;

import java.util.ArrayList;

/**
 * Syncs the scanner's index and datastore namespaces together, and reports them to one listener as a
 * single progress, completion or failure.
 */
public class GlobalSync implements Winch.SyncListener, Scanner.SyncListener {

    public interface Listener {
        void onGlobalSyncProgress(float progress);
        void onGlobalSyncComplete();
        /**
         * @param error a WinchError or a CalvidexError
         */
        void onGlobalSyncFailed(Exception error);
    }

    private Listener mListener;
    private Winch mWinch;
    /**
     * Winch progress in the range 0 to 1. It is forced to 1 on completion.
     */
    private float mWinchProgress = 0;
    private boolean mWinchDone = false;
    private boolean mScannerDone = false;
    /**
     * Set by the first failure. After that, reportProgress and reportFailure stay silent.
     */
    private boolean mFailed = false;

    /**
     * @param listener may be null for a sync in the background
     * @param namespaces namespace and policy pairs, as Winch.sync takes them
     */
    public void launchSync(Listener listener, Scanner scanner, Winch winch, String... namespaces) throws WinchError {
        mListener = listener;
        mWinch = winch;
        // If winch.sync throws, scanner.sync is never reached and the error goes to the caller.
        winch.sync(this, namespaces);
        scanner.sync(this);
    }

    @Override
    public void onDBSyncStart(ArrayList<SyncElement> elemList) {
    }

    @Override
    public void onDBSyncProgress(ArrayList<SyncElement> elemList, float value) {
        mWinchProgress = value;
        reportProgress();
    }

    @Override
    public void onDBSyncComplete(ArrayList<SyncElement> elemList) {
        // Unregistering stops further Winch callbacks from reaching this finished instance.
        mWinch.unregisterListener(this);
        mWinchProgress = 1;
        mWinchDone = true;
        reportProgress();
    }

    @Override
    public void onDBSyncFailed(ArrayList<SyncElement> elemList, WinchError error) {
        mWinch.unregisterListener(this);
        reportFailure(error);
    }

    @Override
    public void onSyncComplete() {
        mScannerDone = true;
        reportProgress();
    }

    @Override
    public void onSyncFailed(CalvidexError error) {
        reportFailure(error);
    }

    private void reportProgress() {
        if (mFailed || mListener == null) {
            return;
        }
        // Example: Winch at 0.6 with the scanner not done reports 0.3. Once the scanner is done,
        // the same Winch value reports 0.8.
        mListener.onGlobalSyncProgress((mWinchProgress + (mScannerDone ? 1 : 0)) / 2);
        // Completion follows the progress call in which both sides are done, so the listener sees
        // 1.0 just before it.
        if (mWinchDone && mScannerDone) {
            mListener.onGlobalSyncComplete();
        }
    }

    private void reportFailure(Exception error) {
        // Only the first failure reaches the listener. mFailed also blocks reportProgress, so a
        // late success from the other side is ignored.
        if (!mFailed && mListener != null) {
            mListener.onGlobalSyncFailed(error);
        }
        mFailed = true;
    }
}
