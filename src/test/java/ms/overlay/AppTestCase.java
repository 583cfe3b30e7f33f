/*
 * Base for the app's Robolectric tests: every test gets the application with a camera feature
 * declared, then drives screens through helpers that start an activity, follow the intent it fires
 * and poll for results that arrive from background threads. waitFor is the core: it alternates
 * draining the main looper with checking a condition, so work that worker threads post back to the
 * main thread gets delivered. awaitNext, countryRow and chooseCountry build on it, and
 * chooseCountry chains them to reach the catalog list as a user would.
 */
package ms.overlay;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import ms.overlay.ui.CatalogListActivity;
import ms.overlay.ui.CountrySwitcherActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Boots the app as its manifest joins it, on a device with a camera, against the sample datastore.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Application app;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        // Declared before any activity starts so screens that check for a camera take the normal
        // path; ErrorTest clears it again to reach the unsupported-device path.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    /** Runs the main looper while the datastore's worker threads work, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // Ten-second deadline in wall-clock time, because the awaited work runs on real threads
        // outside Robolectric's scheduler.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first delivers what workers posted, so the condition sees its effects; the
            // condition is checked before the deadline, so one that holds right at expiry still
            // passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // A short sleep yields to the worker threads instead of spinning.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so views are laid out with
        // children and sizes when this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The screen that the activity started, set up as the system would. */
    protected static Activity next(Activity from) {
        // getNextStartedActivity consumes the intent, so each started screen can be followed once;
        // awaitNext only peeks so the intent is still queued here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        try {
            // The activity class named in the component is loaded by name and started with the
            // same intent, so extras set by the caller reach it.
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the activity to start a screen, then sets it up. */
    protected static Activity awaitNext(Activity from) {
        final Intent[] intent = new Intent[1];
        // The array slot only lets the lambda assign; peeking leaves the intent in place for next
        // to take.
        waitFor(() -> (intent[0] = shadowOf(from).peekNextStartedActivity()) != null);
        return next(from);
    }

    /** The country list's row for a country code, once the list shows it. */
    protected static View countryRow(CountrySwitcherActivity switcher, String code) {
        // Rows show the country's display name in the default locale, so the same name is built
        // from the code to match against, e.g. FR gives whatever Locale reports for that region.
        String name = new Locale("", code).getDisplayCountry();
        ListView list = switcher.findViewById(R.id.country_list);
        View[] row = new View[1];
        waitFor(() -> {
            // Only rows currently laid out as children are searched, so the target must be among
            // the visible ones.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.country_name);
                if (name.contentEquals(text.getText())) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return row[0];
    }

    /** Chooses a country on the country list, as a user does, and returns the catalog list that opens. */
    protected CatalogListActivity chooseCountry(String code) {
        CountrySwitcherActivity switcher = start(CountrySwitcherActivity.class, null);
        countryRow(switcher, code).findViewById(R.id.btn_choose_country).performClick();
        return (CatalogListActivity) awaitNext(switcher);
    }
}
