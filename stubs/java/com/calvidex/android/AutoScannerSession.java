// Stand-in for the camera recognizer SDK, which can't be had here.
package com.calvidex.android;

import android.app.Activity;
import android.view.SurfaceView;

/**
 * There is no camera: the session only records its state and never makes a result; whoever
 * plays the camera hands a Result to the listener.
 */
public class AutoScannerSession {

    private int mResultTypes;
    private boolean mRunning = false;

    public interface Listener {
        void onCameraOpenFailed(Exception e);
        void onWarning(String warning);
        void onResult(Result result);
    }

    public AutoScannerSession(Activity activity, Scanner scanner, Listener listener, SurfaceView preview) {
    }

    public void setResultTypes(int types) {
        mResultTypes = types;
    }

    public void start() {
        mRunning = true;
    }

    public void stop() {
        mRunning = false;
    }

    public void pause() {
        mRunning = false;
    }

    public void resume() {
        mRunning = true;
    }

    public boolean isRunning() {
        return mRunning;
    }
}
