/*
 * Tests the scanner screen for the first French catalog: the products of a scanned page, hiding
 * them in three ways, the empty-page toast, and adding and removing a wishlist item. openCatalog
 * downloads that catalog before every test, so each starts on a fresh ScanActivity. scan() hands a
 * recognition result straight to the activity, with the page name as its value.
 */
package ms.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvidex.android.Result;

import io.winch.android.WinchError;

import ms.overlay.core.Overlay;
import ms.overlay.model.OverlayItem;
import ms.overlay.ui.CatalogListActivity;
import ms.overlay.ui.ScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ScanTest extends AppTestCase {

    private ScanActivity scan;
    private ListView results;

    @Before
    public void openCatalog() {
        CatalogListActivity list = chooseCountry("FR");
        ListView rows = list.findViewById(R.id.catalog_list);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // Tapping the first row downloads catalog 13 and opens the scanner.
        scan = (ScanActivity) awaitNext(list);
        results = scan.findViewById(R.id.item_list);
    }

    /** Job 8: a scanned page's products slide in; an empty page toasts once; close, back or a tap hides them. */
    @Test
    public void scannedPageShowsProductsUntilHidden() {
        View box = scan.findViewById(R.id.list_container);
        scan("p1");
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("Page 1 > 2 products", text(scan.findViewById(R.id.product_list_title)));
        // Rows are added after the panel shows, so both products are awaited.
        waitFor(() -> results.getChildCount() == 2);
        String[] titles = {"TABLE", "VASE"};
        for (int i = 0; i < 2; i++) {
            View row = results.getChildAt(i);
            assertEquals(titles[i], text(row.findViewById(R.id.item_title)));
            assertTrue(text(row.findViewById(R.id.item_price)).contains("€"));
            ImageView image = row.findViewById(R.id.item_image);
            // Product images load asynchronously; a width of 16 marks the fetched image.
            waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 16);
            OverlayItem item = (OverlayItem) results.getItemAtPosition(i);
            // Each item carries its catalog's merchant, id, title and currency.
            assertEquals("Rue Claire 13 Kitchen Ideas EUR", item.getMerchant() + " " + item.getCatalogId()
                    + " " + item.getCatalogTitle() + " " + item.getCurrencyCode());
        }
        scan.findViewById(R.id.close_list).performClick();
        assertEquals(View.GONE, box.getVisibility());
        scan("p1");
        // Back closes the open panel instead of leaving the screen.
        scan.onBackPressed();
        assertFalse(scan.isFinishing());
        assertEquals(View.GONE, box.getVisibility());
        scan("p1");
        // A tap on the touch layer hides the panel too.
        scan.findViewById(R.id.touch).performClick();
        assertEquals(View.GONE, box.getVisibility());

        scan("p2");
        assertEquals(scan.getString(R.string.toast_scan_empty_page),
                text(ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)));
        int toasts = ShadowToast.shownToastCount();
        // Scanning the same empty page again shows no further toast.
        scan("p2");
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** Job 9: the add button stores a scanned product in the wishlist, the ✓ button removes it. */
    @Test
    public void productGoesIntoWishlistAndOut() {
        scan("p1");
        waitFor(() -> results.getChildCount() > 0);
        View add = results.getChildAt(0).findViewById(R.id.add_to_wishlist);
        View checked = results.getChildAt(0).findViewById(R.id.wishlist_checked);
        add.performClick();
        assertNotNull(wished());
        assertEquals(View.GONE, add.getVisibility());
        assertEquals(View.VISIBLE, checked.getVisibility());
        checked.performClick();
        assertNull(wished());
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals(View.GONE, checked.getVisibility());
    }

    private void scan(String page) {
        scan.onResult(new Result(Result.TYPE_IMAGE, page));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static byte[] wished() {
        try {
            // Entries are keyed by product uid and catalog id, "1301:13", in country 1's wishlist
            // namespace; a read error counts as absent.
            return Overlay.sWinch.getNamespace("__wishlistv2:1").get("1301:13");
        } catch (WinchError e) {
            return null;
        }
    }
}
