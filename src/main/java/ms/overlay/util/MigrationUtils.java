package ms.overlay.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import io.winch.android.Enumerator;
import io.winch.android.Namespace;
import io.winch.android.Winch;
import io.winch.android.WinchError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ms.overlay.model.CountryItem;
import ms.overlay.model.OverlayItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-off steps that move data from the previous storage layout to the current one.
 */
public class MigrationUtils {

    /**
     * clean up deprecated preferences
     *
     * @param context The application context
     */
    public static void cleanUpDeprecatedPreference(Context context) {
        // clean up older shared preferences
        SharedPreferences oldSettings = context.getSharedPreferences("OverlayPref", Context.MODE_PRIVATE);
        // Wipes the whole old preference file. commit writes synchronously before returning.
        oldSettings.edit().clear().commit();

        SharedPreferences settings = context.getSharedPreferences(PrefUtils.PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("pref_has_showcase_shot2").commit();
    }

    /**
     * Deletes the old database and catalog files
     *
     * @param context The application context
     */
    public static void beforeDatabaseOpen(Context context) {
        final String winchFileName = "NLY60HIYJW.db";
        // Each '*' becomes '.*?', and the '.' before db is a regex dot that matches any character.
        // For example, "Catalog_3.db-journal" matches.
        final String msRegex = "Catalog_*.db*".replace("*", ".*?");

        File fileDir = context.getFilesDir();

        // if the old winch file is successfully deleted
        // the related old files are still around
        if (context.deleteFile(winchFileName)) {
            // The scan runs only on the call where the old file is found and deleted. Later calls
            // skip it.
            File[] children = fileDir.listFiles();

            for (File s : children) {
                // we clean up the winch db file
                // and related map files
                if (s.getName().contains(winchFileName)) {
                    context.deleteFile(s.getName());
                }

                // we clean up the catalog files using regex
                if (s.getName().matches(msRegex)) {
                    context.deleteFile(s.getName());
                }
            }
        }
    }

    /**
     * Migrates the old wishlist records to the new wishlists
     *
     * @param winch the Winch object
     */
    public static void afterDatabaseOpen(Winch winch) {
        // process the wishlists
        final String oldWishlistFormat = "__wishlist:%s";

        // Each country's old namespace "__wishlist:<id>" is copied to "__wishlistv2:<id>".
        List<CountryItem> countryList = WinchUtils.getCountryList(winch);

        for (CountryItem country : countryList) {
            String oldName = String.format(oldWishlistFormat, country.getId());
            Namespace oldWishlist = winch.getNamespace(oldName);

            final List<OverlayItem> oldKeyRecords = new ArrayList<OverlayItem>();

            try {
                // Empty old wishlists are left in place and not dropped.
                if (oldWishlist.count() > 0) {
                    Enumerator recordCollector = new Enumerator() {
                        @Override
                        public int next(byte[] data) {
                            try {
                                // Records whose bytes are not valid JSON are skipped and not
                                // copied over.
                                JSONObject json = new JSONObject(new String(data));
                                Gson gson = new Gson();
                                OverlayItem item = gson.fromJson(json.toString(), OverlayItem.class);
                                oldKeyRecords.add(item);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            return 0;
                        }
                    };

                    // we have to collect the old records first
                    oldWishlist.enumerate(recordCollector);

                    String newName = String.format("__wishlistv2:%s", country.getId());
                    Namespace newWishlist = winch.getNamespace(newName);

                    // we need to put the record using a new key
                    for (OverlayItem i : oldKeyRecords) {
                        // The new key joins uid and catalog id with a colon: uid "42" and catalog
                        // "7" give "42:7".
                        String newKey = i.getUid().concat(":").concat(i.getCatalogId());
                        newWishlist.put(newKey, i.getBytes());
                    }

                    // then drop the old wishlist
                    winch.drop(oldName);
                }
            } catch (WinchError e) {
                // A WinchError before the drop leaves the old namespace in place, so a later call
                // can repeat the copy.
                e.printStackTrace();
            }
        }
    }
}
