package ms.overlay.util;

import com.google.gson.Gson;

import io.winch.android.Enumerator;
import io.winch.android.Namespace;
import io.winch.android.Winch;
import io.winch.android.WinchError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ms.overlay.model.CatalogItem;
import ms.overlay.model.CountryItem;
import ms.overlay.model.OverlayItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A collection of static helper methods for use with the Winch service.
 */
public class WinchUtils {

    public static final String OV_COUNTRIES_META = "0:countries:meta";
    public static final String OV_COUNTRIES_FLAGS = "0:countries:flags";
    /**
     * Templates with %s are filled in with String.format, e.g. "0:catalogs:%s:meta" with "FR"
     * gives "0:catalogs:FR:meta".
     */
    public static final String OV_CATALOGS_META = "0:catalogs:%s:meta";
    public static final String OV_CATALOGS_COVERS = "0:catalogs:%s:covers";
    public static final String OV_CATALOG_META = "%s:meta";
    public static final String OV_CATALOG_MEDIUM = "%s:medium";
    public static final String OV_CATALOG_THUMB = "%s:thumb";

    /**
     * Filled with a single value, e.g. "u1" gives "__wishlistv2:u1".
     */
    public static final String OV_WISHLIST = "__wishlistv2:%s";

    public static final String OV_CATALOG_SYNC_STATE = "__catalog:%s:sync";
    public static final String OV_COUNTRY_SYNC_STATE = "__country:sync";


    public static final String SYNCED = "synced";

    //helper functions

    /**
     * Return the key where a catalog's metadata is stored
     * @param catalogId the ID of the catalog
     * @return the catalog metadata key
     */
    public static String getMetaName(String catalogId) {
        return String.format(OV_CATALOG_META, catalogId);
    }

    /**
     * Return the key where a catalog's thumbnail is stored
     * @param catalogId the ID of the catalog
     * @return the catalog thumbnail key
     */
    public static String getThumbName(String catalogId) {
        return String.format(OV_CATALOG_THUMB, catalogId);
    }

    /**
     * Return the key where catalog's medium is stored
     * @param catalogId the ID of the catalog
     * @return the catalog medium key
     */
    public static String getMediumName(String catalogId) {
        return String.format(OV_CATALOG_MEDIUM, catalogId);
    }


    /**
     * Checks whether a catalog has been marked as synced.
     * @param winch a valid Winch object
     * @param countryID the ID of country containing the catalog
     * @param key the catalog ID
     * @return true if the catalog has been synced, false otherwise
     */
    public static boolean isCatalogSynced(Winch winch, String countryID, String key) {
        try {
            // Each country has its own sync namespace, e.g. countryID "FR" gives
            // "__catalog:FR:sync", with catalog IDs as keys.
            String catalogSyncState = String.format(OV_CATALOG_SYNC_STATE, countryID);
            // Presence is judged only by whether get throws a WinchError; the value is ignored,
            // and any WinchError reads as "not synced".
            winch.getNamespace(catalogSyncState).get(key);
        }
        catch (WinchError e) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether at least one catalog of a country has been marked as synced.
     * @param winch a valid Winch object
     * @param countryID the ID of the country whose catalog are to be checked
     * @return true if at least one catalog has been synced, false otherwise.
     */
    public static boolean hasSyncedAtLeastOneCatalog(Winch winch, String countryID) {
        try {
            String catalogSyncState = String.format(OV_CATALOG_SYNC_STATE, countryID);
            if (winch.getNamespace(catalogSyncState).count() > 0) {
                return true;
            }
        }
        catch (WinchError e) {
            return false;
        }
        return false;
    }

    /**
     * Checks whether a country has been marked as synced.
     * @param winch a valid Winch object
     * @param countryID the ID of the country to be checked
     * @return true if country has been synced, false otherwise.
     */
    public static boolean isCountrySynced(Winch winch, String countryID) {
        try {
            winch.getNamespace(OV_COUNTRY_SYNC_STATE).get(countryID);
        }
        catch (WinchError e) {
            return false;
        }
        return true;
    }


    /**
     * Checks whether an item is in the wishlist.
     * @param wishlist a namespace representing the wishlist
     * @param itemKey the uid:catalogId key identifying the item in the wishlist
     * @return true if the item is in the wishlist, false otherwise.
     */
    public static boolean itemInWishlist(Namespace wishlist, String itemKey) {
        try {
            wishlist.get(itemKey);
        }
        catch (WinchError winchError) {
            return false;
        }
        return true;
    }

    /**
     * Adds an item to the wishlist.
     * @param winch a valid winch object
     * @param wishlist a wishlist namespace
     * @param overlayItem an overlayItem to be added to the wishlist
     */
    static public void addItemToWishlist(Winch winch, Namespace wishlist, OverlayItem overlayItem) {
        // The timestamp is set on the item before it is serialized for the put.
        overlayItem.setTimestamp(Calendar.getInstance().getTime());
        // The key is uid then catalogId joined by a colon, e.g. uid "u1" and catalog "c9" give
        // "u1:c9"; itemInWishlist and removeItemFromWishlist expect this form.
        String key = overlayItem.getUid().concat(":").concat(overlayItem.getCatalogId());
        try {
            wishlist.put(key, overlayItem.getBytes());
        }
        catch (WinchError e) {
            e.printStackTrace();
        }
        String mediumName = String.format(OV_CATALOG_MEDIUM, overlayItem.getCatalogId());
        try {
            // This runs even when the put above failed, because that error is only printed.
            winch.load(mediumName, overlayItem.getUid());
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (WinchError e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes an item from the wishlist.
     * @param wishlist a valid wishlist namespace
     * @param itemKey an item uid:catalogId identifier
     */
    static public void removeItemFromWishlist(Namespace wishlist, String itemKey) {
        try {
            wishlist.remove(itemKey);
        }
        catch (WinchError e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks whether the wishlist is empty or not.
     * @param wishlist a valid wishlist namespace
     * @return true if the wishlist is empty, false otherwise
     */
    static public boolean isEmpty(Namespace wishlist) {
        try {
            if (wishlist.count() > 0) {
                return false;
            }
        }
        catch (WinchError e) {}
        return true;
    }


    /**
     * Return a list of visible countries stored in the 0:countries:meta namespace.
     */
    static public List<CountryItem> getCountryList(Winch winch) {
        // Final so the anonymous enumerator can append to it.
        final List<CountryItem> list = new ArrayList<CountryItem>();
        Enumerator callback = new Enumerator() {
            @Override
            public int next() {
                Gson gson = new Gson();
                // The bytes are decoded with the platform default charset.
                String jsonString = new String(this.data);
                CountryItem c = gson.fromJson(jsonString, CountryItem.class);
                // Entries whose visibility flag is off are left out of the result.
                if (c.isVisible()) {
                    list.add(c);
                }
                // Returning 0 after every entry, whether kept or not, lets the walk continue.
                return 0;
            }
        };
        try {
            // This literal must stay equal to OV_COUNTRIES_META.
            winch.getNamespace("0:countries:meta").enumerate(callback);
        }
        catch (WinchError e) {
            e.log();
        }
        return list;
    }

    /**
     * Return a list of visible catalogs inside the given countryID
     */
    static public List<CatalogItem> getCatalogList(Winch winch, final String countryID) {
        final List<CatalogItem> list = new ArrayList<CatalogItem>();
        Enumerator callback = new Enumerator() {
            @Override
            public int next() {
                Gson gson = new Gson();
                String jsonString = new String(this.data);
                CatalogItem c = gson.fromJson(jsonString, CatalogItem.class);
                if (c.isVisible()) list.add(c);
                return 0;
            }
        };
        try {
            // This format must stay equal to OV_CATALOGS_META.
            winch.getNamespace(String.format("0:catalogs:%s:meta", countryID)).enumerate(callback);
        }
        catch (WinchError e) {
            e.log();
        }
        return list;
    }

    /**
     * Return a list of Overlay Items that are in the wishlist, or null if enumeration fails.
     */
    static public List<OverlayItem> getWishlistItems(Namespace wishlist) {
        final List<OverlayItem> list = new ArrayList<OverlayItem>();
        Enumerator callback = new Enumerator() {
            @Override
            public int next() {
                try {
                    // Parsing with JSONException first means an entry that is not valid JSON is
                    // skipped here, and enumeration goes on with the next one.
                    JSONObject jsonObject = new JSONObject(new String(this.data));
                    Gson gson = new Gson();
                    list.add(gson.fromJson(jsonObject.toString(), OverlayItem.class));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        };
        try {
            wishlist.enumerate(callback);
        }
        catch (WinchError e) {
            e.log();
            // Failure returns null rather than an empty list, so callers must tell "enumeration
            // failed" from "wishlist empty"; any items gathered before the error are dropped.
            return null;
        }
        return list;
    }



}
