/*
 * Covers the wishlist screen. Items added through the scanner flow are listed newest first with
 * their images, an empty view shows when there are none, a merchant dialog filters the list and
 * its negative button clears the filter, and context menu items share rows or delete them together
 * with their stored records. Two tests drive WishListAdapter on its own: one for the
 * case-insensitive whole-name filter, one for a row rebound to another item. WebViewTest reuses
 * addFromScanner to add items through the UI rather than writing them to the store.
 */
package ms.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvidex.android.Result;
import com.google.gson.Gson;

import io.winch.android.Namespace;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ms.overlay.core.Overlay;
import ms.overlay.model.CatalogItem;
import ms.overlay.model.OverlayItem;
import ms.overlay.ui.CatalogListActivity;
import ms.overlay.ui.ScanActivity;
import ms.overlay.ui.WishListActivity;
import ms.overlay.ui.WishListAdapter;
import ms.overlay.util.WinchUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class WishListTest extends AppTestCase {

    /** Opens a catalog from the list, scans a page and adds the given rows to the wishlist. */
    static void addFromScanner(CatalogListActivity catalogs, String catalogId, int... rows) {
        ListView list = catalogs.findViewById(R.id.catalog_list);
        // Every position whose catalog id matches is clicked, so a duplicate id would be clicked
        // twice and an unknown id clicks nothing.
        for (int i = 0; i < list.getCount(); i++) {
            if (((CatalogItem) list.getItemAtPosition(i)).getId().equals(catalogId)) {
                list.performItemClick(null, i, i);
            }
        }
        ScanActivity scan = (ScanActivity) awaitNext(catalogs);
        // The scanner session never makes results here, so the test hands one in directly: an
        // image result with value p1.
        scan.onResult(new Result(Result.TYPE_IMAGE, "p1"));
        // Runs the main-looper work queued by onResult, so item_list has rows before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = scan.findViewById(R.id.item_list);
        for (int row : rows) {
            // rows are child indexes of item_list, so each must be a row that is laid out.
            // getChildAt returns null beyond that, and the click then throws.
            items.getChildAt(row).findViewById(R.id.add_to_wishlist).performClick();
        }
    }

    private static OverlayItem item(ListView list, int position) {
        return (OverlayItem) list.getItemAtPosition(position);
    }

    /**
     * Reads the bitmap width of a row's image. The cast fails if the drawable is not a
     * BitmapDrawable, and a null drawable throws.
     */
    private static int width(View row) {
        ImageView image = row.findViewById(R.id.wishlist_item_img);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    /** Job 10: items newest first with their images, the empty view, the merchant filter. */
    @Test
    public void listsNewestFirstWithImagesAndFiltersByMerchant() throws Exception {
        CatalogListActivity catalogs = chooseCountry("FR");
        ActivityController<WishListActivity> screen = Robolectric.buildActivity(WishListActivity.class).setup();
        // With nothing stored yet, the freshly set-up screen shows its empty view.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.wishlist_empty).getVisibility());
        addFromScanner(catalogs, "11", 0, 1);
        // The one-second pause separates the timestamps of the two batches, so the item from
        // catalog 12 sorts strictly first.
        Thread.sleep(1000);
        addFromScanner(catalogs, "12", 0);

        // Pause then resume makes the already open screen show the three items added since setup,
        // which the checks below rely on.
        WishListActivity wishlist = screen.pause().resume().get();
        ListView list = wishlist.findViewById(R.id.wishlist);
        assertEquals(View.GONE, wishlist.findViewById(R.id.wishlist_empty).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, wishlist.findViewById(R.id.wishlist_header).getVisibility());
        assertEquals(3, list.getCount());
        // 1201 is the newest item. The order of the two items added together from catalog 11 is
        // not asserted.
        assertEquals("1201", item(list, 0).getUid());
        // Polls until the images settle: row 0 must be 32 px wide, and neither row 1 nor row 2 may
        // still be 48. The loop below then pins the exact widths.
        waitFor(() -> width(list.getChildAt(0)) == 32 && width(list.getChildAt(1)) != 48
                && width(list.getChildAt(2)) != 48);
        for (int i = 1; i < 3; i++) {
            // Whichever position it holds, the item with uid 1102 must be 16 px wide and the other
            // 32.
            assertEquals(item(list, i).getUid().equals("1102") ? 16 : 32, width(list.getChildAt(i)));
        }

        shadowOf(wishlist).clickMenuItem(R.id.merchant_filter_button);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView merchants = dialog.getListView();
        // The dialog's merchant order is not fixed, so the index of Maison Lune is found first: 0
        // if it leads, else 1.
        int lune = "Maison Lune".equals(merchants.getItemAtPosition(0)) ? 0 : 1;
        shadowOf(dialog).clickOnItem(lune);
        // The filter keeps 2 of the 3 items, and the screen title becomes the merchant name.
        assertEquals(2, list.getCount());
        assertEquals("Maison Lune", item(list, 1).getMerchant());
        assertEquals("Maison Lune", ((TextView) wishlist.findViewById(R.id.wishlist_title)).getText());

        shadowOf(wishlist).clickMenuItem(R.id.merchant_filter_button);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getCount());
    }

    /**
     * A plain RoboMenuItem has no menu info. This one returns an AdapterContextMenuInfo with the
     * given position, the same value as id and a null view, for onContextItemSelected to read as
     * if after a long press.
     */
    private static RoboMenuItem contextItem(int id, int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    /** Job 11: share through a chooser, delete the row and its record, the empty view after the last. */
    @Test
    public void sharesAndDeletesFromContextMenu() {
        // Two rows from catalog 11 give two items, so one delete leaves a row and the second
        // empties the list.
        addFromScanner(chooseCountry("FR"), "11", 0, 1);
        WishListActivity wishlist = start(WishListActivity.class, null);
        ListView list = wishlist.findViewById(R.id.wishlist);
        OverlayItem first = item(list, 0);

        wishlist.onContextItemSelected(contextItem(R.id.share_wishlist_item, 0));
        Intent chooser = shadowOf(wishlist).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT. Its text is the title, a
        // colon, the infoURL, then a new line with the store link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(first.getTitle() + ": " + first.getInfoURL()
                + "\nGet the app: http://play.google.com/store/apps/details?id=ms.overlay",
                send.getStringExtra(Intent.EXTRA_TEXT));

        Namespace ns = Overlay.sWinch.getNamespace("__wishlistv2:1");
        // Records are keyed by the item's uid and the catalog id joined with a colon. 11 is the
        // catalog the items came from.
        String key = first.getUid() + ":11";
        assertTrue(WinchUtils.itemInWishlist(ns, key));
        wishlist.onContextItemSelected(contextItem(R.id.delete_wishlist_item, 0));
        // A delete removes both the stored record and the row, and the other item remains. With
        // one item left, the empty view stays hidden.
        assertFalse(WinchUtils.itemInWishlist(ns, key));
        assertEquals(1, list.getCount());
        assertFalse(first.getUid().equals(item(list, 0).getUid()));
        assertEquals(View.GONE, wishlist.findViewById(R.id.wishlist_empty).getVisibility());
        // Main-looper work left by the first delete runs before the second delete.
        shadowOf(Looper.getMainLooper()).idle();
        wishlist.onContextItemSelected(contextItem(R.id.delete_wishlist_item, 0));
        assertEquals(0, list.getCount());
        // After the last delete, the namespace reports empty and the empty view shows again.
        assertTrue(WinchUtils.isEmpty(ns));
        assertEquals(View.VISIBLE, wishlist.findViewById(R.id.wishlist_empty).getVisibility());
    }

    /** WishListAdapter.filterList keeps the whole merchant name, any case, never a part of it. */
    @Test
    public void filterMatchesWholeMerchantNameIgnoringCase() {
        // One merchant name is a prefix of the other, so a substring match on "lune" or a prefix
        // match on "Maison" would keep both items.
        List<OverlayItem> all = new ArrayList<>();
        for (String merchant : new String[] {"Maison Lune", "Maison"}) {
            OverlayItem item = new OverlayItem();
            item.setMerchant(merchant);
            item.setTimestamp(new Date());
            all.add(item);
        }
        // The adapter is built on a copy, and all is passed to each filterList call as the full
        // set to filter from.
        WishListAdapter adapter = new WishListAdapter(app, new ArrayList<>(all), null);
        // The partial name returns 0 and the adapter still shows both items. The full name in
        // upper case returns 1 and leaves only Maison Lune.
        assertEquals(0, adapter.filterList(all, "lune"));
        assertEquals(2, adapter.getCount());
        assertEquals(1, adapter.filterList(all, "MAISON LUNE"));
        assertEquals("Maison Lune", adapter.getItem(0).getMerchant());
    }

    /** A row bound again to an item without title, subtitle or price shows none of the last item's. */
    @Test
    public void reusedRowDropsTextsThatTheItemLacks() {
        List<OverlayItem> items = new ArrayList<>();
        for (String title : new String[] {"Vase", ""}) {
            OverlayItem item = new Gson().fromJson("{uid:'1',catalogId:'11',currencyCode:'EUR',title:'" + title
                    + "',subtitle:'" + title + "',price:" + title.length() + "}", OverlayItem.class);
            // Vase gets price 4 (its length) and timestamp 4 ms. The empty item gets price 0 and
            // timestamp 0, so Vase is the newer item and holds position 0.
            item.setTimestamp(new Date(title.length()));
            items.add(item);
        }
        WishListAdapter adapter = new WishListAdapter(app, items, null);
        // The row built for position 0 is passed back as the convertView for position 1, as
        // ListView recycling would. Each text must then read empty, not Vase or a price.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        for (int id : new int[] {R.id.wishlist_item_title, R.id.wishlist_item_subtitle, R.id.wishlist_item_price}) {
            assertEquals("", ((TextView) row.findViewById(id)).getText().toString());
        }
    }
}
