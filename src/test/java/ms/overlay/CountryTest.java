/*
 * Tests the country switcher: loading the country list after a connection failure and retry,
 * choosing a country with sync progress and failure handling, a choice made while the list
 * refreshes, and switching countries from the catalog list's menu. No connection is simulated by
 * pointing the datastore's remote property at a missing path, and restoreRemote puts the original
 * back after each test. Results arrive asynchronously, so checks wait through waitFor or
 * countryRow before reading views.
 */
package ms.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.winch.android.SyncElement;
import io.winch.android.Winch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Stream;

import ms.overlay.core.Overlay;
import ms.overlay.ui.CatalogListActivity;
import ms.overlay.ui.CountrySwitcherActivity;
import ms.overlay.util.PrefUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

public class CountryTest extends AppTestCase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Captured at construction, before any test changes the property.
     */
    private final String remote = System.getProperty(Winch.REMOTE_PROPERTY);

    @After
    public void restoreRemote() {
        System.setProperty(Winch.REMOTE_PROPERTY, remote);
    }

    /** Job 2: the country list, its no-connection error and retry. */
    @Test
    public void countryListShowsVisibleCountriesByIdAfterRetry() throws Exception {
        // The remote is copied into a temporary folder so countries can be added without touching
        // the shared sample data.
        Path src = Paths.get(remote), d = tmp.getRoot().toPath().resolve("remote");
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, d.resolve(src.relativize(p).toString()));
            }
        }
        // Adds a visible country 10 and a hidden country 3; the expected FR, GB, DE shows ordering
        // by id with the hidden one left out.
        Files.write(d.resolve("0:countries:meta/10"), "{\"id\": \"10\", \"code\": \"DE\", \"visible\": true}".getBytes());
        Files.write(d.resolve("0:countries:meta/3"), "{\"id\": \"3\", \"code\": \"IT\", \"visible\": false}".getBytes());
        // Country 10 reuses country 1's flag so every row can show a bitmap.
        Files.copy(d.resolve("0:countries:flags/1"), d.resolve("0:countries:flags/10"));
        // The first load runs against a missing path, so the switcher shows the network error and
        // the retry button.
        System.setProperty(Winch.REMOTE_PROPERTY, d.resolve("none").toString());

        CountrySwitcherActivity switcher = start(CountrySwitcherActivity.class, null);
        View retry = switcher.findViewById(R.id.country_retry_sync);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(switcher.getString(R.string.init_sync_error_network),
                ((TextView) switcher.findViewById(R.id.country_sync_failure)).getText().toString());

        // Pointing back at the copy before retrying lets the second load succeed.
        System.setProperty(Winch.REMOTE_PROPERTY, d.toString());
        retry.performClick();
        ListView list = switcher.findViewById(R.id.country_list);
        // Waits for all three rows and their flags, since flags load after the rows appear.
        waitFor(() -> list.getChildCount() == 3 && flag(list, 0) && flag(list, 1) && flag(list, 2));
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(3, list.getCount());
        String[] codes = {"FR", "GB", "DE"};
        for (int i = 0; i < 3; i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.country_name);
            assertEquals(new Locale("", codes[i]).getDisplayCountry(), name.getText().toString());
        }
    }

    private static boolean flag(ListView list, int row) {
        // Anything but a BitmapDrawable, null included, counts as a flag not yet loaded.
        return ((ImageView) list.getChildAt(row).findViewById(R.id.country_flag)).getDrawable() instanceof BitmapDrawable;
    }

    /** Job 3: choosing a country syncs it with progress, saves it and opens its catalogs. */
    @Test
    public void choosingCountrySyncsOnceAndResetsAfterFailure() throws Exception {
        CountrySwitcherActivity switcher = start(CountrySwitcherActivity.class, null);
        Button choose = countryRow(switcher, "FR").findViewById(R.id.btn_choose_country);
        // Set after the row is found, so the list itself loaded normally and only the country's
        // own sync fails.
        System.setProperty(Winch.REMOTE_PROPERTY, remote + "/none");
        choose.performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // On failure the button returns to its choose label rather than staying on a percentage.
        assertEquals(switcher.getString(R.string.country_btn_choose), choose.getText().toString());
        assertEquals(switcher.getString(R.string.sync_error_noconn), ((TextView) ShadowToast.getLatestToast()
                .getView().findViewById(R.id.toast_text)).getText().toString());

        System.setProperty(Winch.REMOTE_PROPERTY, remote);
        choose.performClick();
        // Straight after the click the button shows progress as digits and a percent sign, e.g.
        // "0%".
        assertTrue(choose.getText().toString().matches("\\d+%"));
        assertTrue(awaitNext(switcher) instanceof CatalogListActivity);
        // France is saved as country id 1 with code FR.
        assertEquals("1", PrefUtils.getCurrentCountryID(app));
        assertEquals("FR", PrefUtils.getCurrentCountryCode(app));

        switcher = start(CountrySwitcherActivity.class, null);
        countryRow(switcher, "FR").findViewById(R.id.btn_choose_country).performClick();
        // A country already synced starts the next screen during the click, with no waiting.
        assertNotNull(shadowOf(switcher).getNextStartedActivity());

        // A sync that can't start leaves the choice open.
        switcher = start(CountrySwitcherActivity.class, null);
        choose = countryRow(switcher, "GB").findViewById(R.id.btn_choose_country);
        // Closing the shared datastore makes the next sync fail to start.
        Overlay.sWinch.close();
        choose.performClick();
        assertEquals(switcher.getString(R.string.country_btn_choose), choose.getText().toString());
        int toasts = ShadowToast.shownToastCount();
        choose.performClick();
        // A second click still reacts with exactly one more toast, so the button was left usable.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    /** A country chosen while the country list refreshes opens when its own sync completes. */
    @Test
    public void countryChosenWhileListRefreshesOpensOnItsOwnSync() {
        CountrySwitcherActivity switcher = start(CountrySwitcherActivity.class, null);
        View choose = countryRow(switcher, "GB").findViewById(R.id.btn_choose_country);
        // Starts a refresh of the country list, then chooses GB while it runs.
        switcher.onRetrySyncCountryList(null);
        choose.performClick();
        // Completes a sync directly with catalog namespaces of country 2, as if the chosen
        // country's sync finished; the switcher must open the catalogs even though a list refresh
        // is also under way.
        switcher.onDBSyncComplete(new ArrayList<>(Arrays.asList(new SyncElement("0:catalogs:2:meta", "DEFAULT"),
                new SyncElement("0:catalogs:2:covers", "DEFAULT"))));
        assertNotNull(shadowOf(switcher).getNextStartedActivity());
    }

    /** Job 13: the catalog list's country menu switches to another country's catalogs. */
    @Test
    public void countryMenuOpensOtherCountrysCatalogs() {
        CatalogListActivity catalogs = chooseCountry("FR");
        // The menu item starts a new switcher, which next sets up from that intent.
        shadowOf(catalogs).clickMenuItem(R.id.country_switcher);
        CountrySwitcherActivity switcher = (CountrySwitcherActivity) next(catalogs);
        countryRow(switcher, "GB").findViewById(R.id.btn_choose_country).performClick();
        ListView list = awaitNext(switcher).findViewById(R.id.catalog_list);
        // Two catalogs, unlike France's three, so the list now shows the other country's catalogs.
        assertEquals(2, list.getCount());
    }
}
