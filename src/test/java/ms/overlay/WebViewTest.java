/*
 * Drives the product page opened from the wishlist. Of two wishlist rows, the one whose infoURL is
 * not a URL only shows a toast, and the other opens WebViewActivity at its page. The test then
 * walks the page's states in order: the loading overlay until onPageFinished, the reload item, the
 * full-screen view that back undoes, and a share target that starts nothing but leaves an event
 * row in a database file. The second test checks that the WebView follows the activity's pause and
 * resume. NoPackageMonitor turns the package manager's monitor calls into no-ops for both tests.
 */
package ms.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import com.google.gson.Gson;

import ms.overlay.core.Overlay;
import ms.overlay.model.OverlayItem;
import ms.overlay.ui.WebViewActivity;
import ms.overlay.ui.WishListActivity;
import ms.overlay.util.WinchUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 12: the product page opened from the wishlist, its loading overlay, reload and share. */
@Config(shadows = WebViewTest.NoPackageMonitor.class)
public class WebViewTest extends AppTestCase {

    /** The host's package manager lacks the package monitor that the share provider registers. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class NoPackageMonitor extends ShadowApplicationPackageManager {
        /**
         * An empty body, so the registration is accepted and no callback is ever stored or called.
         */
        @Implementation
        protected void registerPackageMonitorCallback(IRemoteCallback callback, int userId) {
        }

        /**
         * Empty as well, to pair with the no-op registration above.
         */
        @Implementation
        protected void unregisterPackageMonitorCallback(IRemoteCallback callback) {
        }
    }

    @Test
    public void opensProductPageWithOverlayReloadAndShare() {
        // Puts row 0 of catalog 11's scanned page into the wishlist, which gives the one item with
        // a loadable URL.
        WishListTest.addFromScanner(chooseCountry("FR"), "11", 0);
        // A second item, with uid 9 and infoURL "no url", is written straight into the same
        // namespace, so the list holds one good row and one bad row.
        WinchUtils.addItemToWishlist(Overlay.sWinch, Overlay.sWinch.getNamespace("__wishlistv2:1"),
                new Gson().fromJson("{uid:'9',catalogId:'11',merchant:'M',infoURL:'no url'}", OverlayItem.class));
        WishListActivity wishlist = start(WishListActivity.class, null);
        ListView list = wishlist.findViewById(R.id.wishlist);
        // The test does not fix the order of the two rows, so bad is the position of uid 9: 0 if
        // it comes first, else 1. Then 1 - bad is the good row.
        int bad = "9".equals(((OverlayItem) list.getItemAtPosition(0)).getUid()) ? 0 : 1;
        list.performItemClick(null, bad, bad);
        // A click on the bad row starts no activity, and the only feedback is the custom toast,
        // whose toast_text must hold toast_invalid_url.
        assertNull(shadowOf(wishlist).getNextStartedActivity());
        assertEquals(wishlist.getString(R.string.toast_invalid_url), ((TextView) ShadowToast.getLatestToast()
                .getView().findViewById(R.id.toast_text)).getText().toString());

        list.performItemClick(null, 1 - bad, 1 - bad);
        WebViewActivity page = (WebViewActivity) next(wishlist);
        WebView web = page.findViewById(R.id.webview);
        // Runs whatever the page queued on the main looper, so the WebView has been told its URL
        // before getLastLoadedUrl is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://example.com/11/1101", shadowOf(web).getLastLoadedUrl());
        View overlay = page.findViewById(R.id.loading_overlay);
        // reloadButton is a private field read by reflection, so this line breaks if the
        // activity's field is renamed.
        MenuItem reload = ReflectionHelpers.getField(page, "reloadButton");
        // Until the page finishes, the overlay shows and reload is hidden. Calling the client's
        // onPageFinished by hand must flip both.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertFalse(reload.isVisible());
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://example.com/11/1101");
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(reload.isVisible());
        // One click on the reload item must reach WebView.reload exactly once.
        shadowOf(page).clickMenuItem(R.id.reload);
        assertEquals(1, shadowOf(web).getReloadInvocations());

        View fullScreen = page.findViewById(R.id.fullscreen_webview);
        // The custom-view callback is an empty lambda, because only the visibility of
        // fullscreen_webview is checked.
        shadowOf(web).getWebChromeClient().onShowCustomView(new View(page), () -> { });
        assertEquals(View.VISIBLE, fullScreen.getVisibility());
        // Back while in full screen hides the full-screen container as INVISIBLE, not GONE, and
        // makes the WebView visible again.
        page.onBackPressed();
        assertEquals(View.INVISIBLE, fullScreen.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        // A share target picked from the provider. The page starts no activity for it, and its one
        // effect is an event whose Service Name matches the target.
        Intent target = new Intent(Intent.ACTION_SEND).setComponent(new ComponentName("com.twitter.android", "S"));
        page.onShareTargetSelected(null, target);
        assertNull(shadowOf(page).getNextStartedActivity());
        File events = app.getDatabasePath("mixpanel");
        // waitFor polls because the event may be written later. The existence check comes first,
        // because openDatabase with flags 0 (read-write, no create) throws on a missing file.
        waitFor(() -> events.exists() && DatabaseUtils.queryNumEntries(SQLiteDatabase.openDatabase(events.getPath(),
                null, 0), "events", "data LIKE ?", new String[] {"%\"Service Name\":\"Twitter\"%"}) > 0);
    }

    /** The page opens without extras too, and its WebView resumes whenever the screen does. */
    @Test
    public void opensWithoutExtrasAndResumesWebView() {
        // setup() creates, starts and resumes the activity without extras. The extra pause() and
        // resume() must each reach the WebView.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class).setup().pause().resume().get();
        WebView web = page.findViewById(R.id.webview);
        assertTrue(shadowOf(web).wasOnPauseCalled());
        assertTrue(shadowOf(web).wasOnResumeCalled());
    }
}
