/*
 * Covers error handling: the unsupported-device prompt on a device without a camera, the mapping
 * from datastore and scanner error codes to toast messages, and how GlobalSync joins its two syncs
 * into one completion or one failure. The camera test overrides the features set by the base class
 * before any activity starts. The remote path is saved at construction and restored after each
 * test, because the GlobalSync test points it at a missing path.
 */
package ms.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.calvidex.android.CalvidexError;
import com.calvidex.util.GlobalSync;

import io.winch.android.Winch;
import io.winch.android.WinchError;

import ms.overlay.core.Overlay;
import ms.overlay.ui.CatalogListActivity;
import ms.overlay.util.ToastUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ErrorTest extends AppTestCase {

    private final String remote = System.getProperty(Winch.REMOTE_PROPERTY);

    @After
    public void restoreRemote() {
        System.setProperty(Winch.REMOTE_PROPERTY, remote);
    }

    /** Job 15: a device without a camera gets the unsupported-device prompt, whose button quits. */
    @Test
    public void deviceWithoutCameraGetsPromptThatQuits() {
        // Both camera features are cleared so neither check finds a camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        CatalogListActivity catalogs = start(CatalogListActivity.class, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(catalogs.getString(R.string.unsupported_device), shadowOf(dialog).getTitle().toString());
        // The prompt holds the flow: nothing else starts and the activity stays open until the
        // button is pressed.
        assertNull(shadowOf(catalogs).getNextStartedActivity());
        assertFalse(catalogs.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Finishing may not be immediate, so it is awaited.
        waitFor(catalogs::isFinishing);
    }

    /** Job 16: datastore and scanner error codes map to their messages. */
    @Test
    public void syncErrorCodesShowTheirMessages() {
        Activity activity = start(CatalogListActivity.class, null);
        // Each row is source, code and expected message: source 0 builds a datastore error, 1 a
        // scanner error; the codes differ per source, e.g. busy is 7 for the datastore but 5 for
        // the scanner, and an unmapped code falls back to the default message.
        int[][] cases = {{0, 7, R.string.sync_error_busy}, {0, 10, R.string.sync_error_noconn},
            {0, 11, R.string.sync_error_timeout}, {0, 12, R.string.sync_error_slowconn}, {0, 9, R.string.sync_error_default},
            {1, 5, R.string.sync_error_busy}, {1, 9, R.string.sync_error_noconn}, {1, 10, R.string.sync_error_timeout},
            {1, 13, R.string.sync_error_slowconn}, {1, 7, R.string.sync_error_default}};
        for (int[] c : cases) {
            if (c[0] == 0) {
                ToastUtils.show(activity, new WinchError(c[1], ""), true, true);
            } else {
                ToastUtils.show(activity, new CalvidexError(c[1], ""), true, true);
            }
            TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
            // The assertion message names source and code, e.g. "1:13", so a failing case is
            // identifiable.
            assertEquals(c[0] + ":" + c[1], activity.getString(c[2]), text.getText().toString());
        }
    }

    /** GlobalSync completes only once both syncs are done, and reports one failure only. */
    @Test
    public void globalSyncCompletesAfterBothAndFailsOnce() throws Exception {
        StringBuilder log = new StringBuilder();
        GlobalSync.Listener listener = new GlobalSync.Listener() {
            public void onGlobalSyncProgress(float progress) {
            }

            public void onGlobalSyncComplete() {
                log.append("done");
            }

            public void onGlobalSyncFailed(Exception error) {
                // Logs the datastore error code, or -1 for any other exception, so the log shows
                // which failure was reported.
                log.append(error instanceof WinchError ? ((WinchError) error).getErrorCode() : -1);
            }
        };
        GlobalSync sync = new GlobalSync();
        sync.launchSync(listener, Overlay.sScanner, Overlay.sWinch, "0:countries:meta", "DEFAULT");
        // Completing only the database part must not report completion; "done" arrives once the
        // other part finishes on its own thread.
        sync.onDBSyncComplete(null);
        assertEquals("", log.toString());
        waitFor(() -> log.length() > 0);
        assertEquals("done", log.toString());

        log.setLength(0);
        // A missing remote path makes the database sync fail with code 10, the no-connection code
        // in the mapping above.
        System.setProperty(Winch.REMOTE_PROPERTY, remote + "/none");
        sync = new GlobalSync();
        sync.launchSync(listener, Overlay.sScanner, Overlay.sWinch, "0:countries:meta", "DEFAULT");
        // With the scanner part marked complete, the failing database sync is what reports.
        sync.onSyncComplete();
        waitFor(() -> log.length() > 0);
        // A later scanner failure must add no second report, so the log stays at the single 10.
        sync.onSyncFailed(new CalvidexError(9, ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10", log.toString());
    }
}
