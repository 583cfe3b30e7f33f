// Stand-in for the camera recognizer SDK, which can't be had here.
package com.calvidex.android;

import android.app.Activity;
import android.view.SurfaceView;

/**
 * There is no camera: the session never makes a result; whoever plays the camera hands a Result to
 * the listener.
 */
public class AutoScannerSession {

    public interface Listener {
        void onCameraOpenFailed(Exception e);
        void onWarning(String warning);
        void onResult(Result result);
    }

    public AutoScannerSession(Activity activity, Scanner scanner, Listener listener, SurfaceView preview) {
    }

    public void setResultTypes(int types) {
    }

    public void start() {
    }

    public void stop() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
