/*
 * End-to-end tests of the catalog list against the sample datastore: which catalogs show and in
 * what order, search by merchant, a download with progress, and opening an already downloaded
 * catalog. Each test reaches the screen through open(), which chooses France and keeps the
 * activity and its ListView in fields the helpers read. Tests that change remote data first call
 * remoteCopy, which copies the remote tree into a temporary folder and points the datastore's
 * remote property there; restoreRemote puts the original path back after every test so later tests
 * see unchanged data.
 */
package ms.overlay;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.internal.view.menu.ActionMenuItemView;
import com.calvidex.showcaseview.ShowcaseView;

import io.winch.android.Winch;
import io.winch.android.WinchError;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import ms.overlay.core.Overlay;
import ms.overlay.model.CatalogItem;
import ms.overlay.ui.CatalogListActivity;
import ms.overlay.util.WinchUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

public class CatalogListTest extends AppTestCase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Read when the test object is built, before any test changes the property, so it holds the
     * original remote path.
     */
    private final String remote = System.getProperty(Winch.REMOTE_PROPERTY);
    private CatalogListActivity list;
    private ListView rows;

    @After
    public void restoreRemote() {
        System.setProperty(Winch.REMOTE_PROPERTY, remote);
    }

    /** Job 4: visible catalogs highest id first, covers, the showcase until a download, the downloaded mark. */
    @Test
    public void listShowsVisibleCatalogsCoversShowcaseAndMark() throws IOException {
        Path copy = remoteCopy();
        // Adds a visible catalog 9 and a catalog 14 with no visible flag; the expected ids below
        // include 9 and leave out 14.
        Files.write(copy.resolve("0:catalogs:1:meta/9"), "{\"id\":\"9\",\"merchant\":\"A\",\"visible\":true}".getBytes());
        Files.write(copy.resolve("0:catalogs:1:meta/14"), "{\"id\":\"14\",\"merchant\":\"B\"}".getBytes());
        open();
        String ids = "";
        for (int i = 0; i < rows.getCount(); i++) {
            ids += ((CatalogItem) rows.getItemAtPosition(i)).getId() + " ";
        }
        // Highest id first: 13, 12 and 11 from the sample data, then the added 9; the trailing
        // space comes from the loop.
        assertEquals("13 12 11 9 ", ids);
        ImageView cover = rows.getChildAt(0).findViewById(R.id.catalog_cover);
        // Covers load off the main thread, so the first row's image is awaited.
        waitFor(() -> cover.getDrawable() != null);
        assertEquals(View.GONE, mark(0));
        // Dismissing the showcase removes it from the decor view, so showcase() no longer finds
        // it.
        showcase(list).findViewById(R.id.showcase_button).performClick();
        assertNull(showcase(list));

        download();
        // A fresh activity reads the state after the download: no showcase, and only the
        // downloaded first row carries the mark.
        list = start(CatalogListActivity.class, null);
        rows = list.findViewById(R.id.catalog_list);
        assertNull(showcase(list));
        assertEquals(View.VISIBLE, mark(0));
        assertEquals(View.GONE, mark(1));
    }

    /** Job 5: search by merchant through the menu; no match shows the empty view; closing restores the list. */
    @Test
    public void searchFiltersByMerchant() {
        open();
        View empty = list.findViewById(R.id.search_result_empty);
        ActionMenuItemView button = list.findViewById(R.id.search);
        // The search field is the menu item's action view; clicking the button expands it before
        // queries are set.
        SearchView search = (SearchView) button.getItemData().getActionView();
        button.performClick();
        search.setQuery("LUNE", false);
        assertEquals(1, rows.getCount());
        // Only catalog 11 matches this merchant query.
        assertEquals("11", ((CatalogItem) rows.getItemAtPosition(0)).getId());
        search.setQuery("zz", false);
        assertEquals(View.GONE, rows.getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());
        // With no match the list is hidden behind the empty view while its adapter still reports
        // one row, so emptiness is checked by visibility, not count.
        assertEquals(1, rows.getCount());
        button.getItemData().collapseActionView();
        // Collapsing the action view drops the filter and brings back all three sample catalogs.
        assertEquals(3, rows.getCount());
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());
    }

    /** Job 6: a tap downloads with progress in the cell, other rows disabled, the mark, the scanner; a failure toasts. */
    @Test
    public void tapDownloadsCatalogThenOpensScanner() {
        open();
        ListAdapter adapter = rows.getAdapter();
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // While a download runs only the tapped row stays enabled.
        assertTrue(adapter.isEnabled(0));
        assertFalse(adapter.isEnabled(1));
        // Row 1 is built by recycling row 0's view, checking that progress put into the tapped
        // cell does not carry over into a recycled one.
        View recycled = adapter.getView(1, adapter.getView(0, null, rows), rows);
        assertEquals(0, ((ViewGroup) recycled.findViewById(R.id.syncing_container)).getChildCount());
        // One message at a time, each followed by a layout, so every progress step shows.
        String shown = "";
        // Nine seconds for the whole download, ending once the scanner screen is started.
        long end = System.currentTimeMillis() + 9000;
        while (shadowOf(list).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            // runOneTask rather than idle, since idling would drain every queued update before the
            // cell could be read.
            shadowOf(getMainLooper()).runOneTask();
            int w = MeasureSpec.makeMeasureSpec(rows.getWidth(), MeasureSpec.EXACTLY);
            rows.measure(w, MeasureSpec.makeMeasureSpec(rows.getHeight(), MeasureSpec.EXACTLY));
            rows.layout(0, 0, rows.getWidth(), rows.getHeight());
            ViewGroup cell = rows.getChildAt(0).findViewById(R.id.syncing_container);
            shown += cell.getChildCount() > 0 ? ((TextView) cell.getChildAt(0)).getText() + " " : "";
        }
        // At least one nonzero percentage must have shown: a collected string such as "40% 100% "
        // passes, one of only "0% " fails.
        assertTrue(shown, shown.matches(".*[1-9]\\d*% .*"));
        assertTrue(awaitNext(list).getIntent().getBooleanExtra("first_launch", false));
        // The download also left catalog 13 of country 1 marked as synced.
        assertTrue(WinchUtils.isCatalogSynced(Overlay.sWinch, "1", "13"));

        // A remote path that doesn't exist makes the next download fail with the no-connection
        // message.
        System.setProperty(Winch.REMOTE_PROPERTY, tmp.getRoot() + "/none");
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals(list.getString(R.string.sync_error_noconn), toast.getText().toString());
        // After the failure row 0 is enabled again and no screen was started.
        assertTrue(adapter.isEnabled(0));
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    /** Job 7: a downloaded catalog opens at once, titled with merchant and catalog, and re-syncs in the background. */
    @Test
    public void downloadedCatalogOpensAtOnceAndResyncs() throws IOException {
        Path copy = remoteCopy();
        open();
        download();
        // A record added to the remote after the download, so its later presence locally proves
        // the catalog re-synced when opened.
        Files.write(copy.resolve("13:meta/p1"), "{}".getBytes());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Activity scan = next(list);
        // A downloaded catalog opens without first_launch; the default of true makes a missing
        // extra fail the check.
        assertFalse(scan.getIntent().getBooleanExtra("first_launch", true));
        assertEquals("RUE CLAIRE", scan.getActionBar().getTitle().toString());
        assertEquals("KITCHEN IDEAS", scan.getActionBar().getSubtitle().toString());
        // The background re-sync is done once the new record reads back; a datastore error while
        // reading counts as not yet.
        waitFor(() -> {
            try {
                return "{}".equals(new String(Overlay.sWinch.getNamespace("13:meta").get("p1")));
            } catch (WinchError e) {
                return false;
            }
        });
    }

    private void open() {
        // FR is the sample country whose catalogs these tests expect, highest id 13.
        list = chooseCountry("FR");
        rows = list.findViewById(R.id.catalog_list);
    }

    private void download() {
        // Downloads the first row's catalog and waits for the scanner to start, which marks the
        // download finished; that screen is not used further.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        awaitNext(list);
    }

    private int mark(int row) {
        return rows.getChildAt(row).findViewById(R.id.sync_indicator).getVisibility();
    }

    private static View showcase(Activity activity) {
        // The showcase sits among the decor view's direct children, so it is searched there; null
        // means none is showing.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof ShowcaseView) {
                return decor.getChildAt(i);
            }
        }
        return null;
    }

    private Path remoteCopy() throws IOException {
        Path from = Paths.get(remote);
        Path to = tmp.getRoot().toPath().resolve("remote");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk yields each directory before its contents, so directories exist before
            // files are copied in; relativize and resolve keep the tree's shape under the copy
            // root.
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, to.resolve(from.relativize(p).toString()));
            }
        }
        // From here the app syncs from the copy, so writes into it act as remote changes.
        System.setProperty(Winch.REMOTE_PROPERTY, to.toString());
        return to;
    }
}
