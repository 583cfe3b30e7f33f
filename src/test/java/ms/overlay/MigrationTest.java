/*
 * Checks the one-time migration the application runs on create: an old preference file is emptied,
 * an obsolete key is removed while the saved country stays, old database files are deleted while
 * others remain, and wishlist entries move to a new namespace under a new key. The test waits for
 * the country list first, then plants the old state and calls onCreate again.
 */
package ms.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import io.winch.android.Namespace;

import java.io.File;

import ms.overlay.core.Overlay;
import ms.overlay.ui.CountrySwitcherActivity;
import ms.overlay.util.PrefUtils;

import org.junit.Test;

public class MigrationTest extends AppTestCase {

    /** Job 14: the start clears old preferences, deletes old files and moves old wishlists. */
    @Test
    public void startMigratesOldPreferencesFilesAndWishlists() throws Exception {
        // Waits until GB shows, so the switcher's first load has finished before old state is
        // planted.
        countryRow(start(CountrySwitcherActivity.class, null), "GB");
        app.getSharedPreferences("OverlayPref", 0).edit().putString("old", "x").commit();
        SharedPreferences prefs = app.getSharedPreferences(PrefUtils.PREFERENCE, 0);
        prefs.edit().putBoolean("pref_has_showcase_shot2", true).putString(PrefUtils.PREF_COUNTRY_ID, "2").commit();
        String[] old = {"NLY60HIYJW.db", "NLY60HIYJW.db-journal", "Catalog_3.db"};
        for (String name : old) {
            assertTrue(new File(app.getFilesDir(), name).createNewFile());
        }
        File keep = new File(app.getFilesDir(), "keep.db");
        assertTrue(keep.createNewFile());
        // Stored under key 1; after migration it is found under its uid and catalog id, "2101:21".
        Overlay.sWinch.getNamespace("__wishlist:2").put("1",
                "{\"uid\": \"2101\", \"catalogId\": \"21\", \"title\": \"Lamp\"}".getBytes());

        ((Overlay) app).onCreate();

        assertTrue(app.getSharedPreferences("OverlayPref", 0).getAll().isEmpty());
        assertFalse(prefs.contains("pref_has_showcase_shot2"));
        assertEquals("2", PrefUtils.getCurrentCountryID(app));
        for (String name : old) {
            assertFalse(name, new File(app.getFilesDir(), name).exists());
        }
        assertTrue(keep.exists());
        Namespace wishlist = Overlay.sWinch.getNamespace("__wishlistv2:2");
        assertTrue(new String(wishlist.get("2101:21")).contains("\"title\":\"Lamp\""));
        // The old namespace is left empty.
        assertEquals(0, Overlay.sWinch.getNamespace("__wishlist:2").count());
    }
}
