/*
 * Reads and writes the selected country id and code, plus a one-way "country list synced" flag, in
 * one private shared-preferences file.
 */
package ms.overlay.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {

    public static final String PREFERENCE = "com.calvidex.android.apps.overlay";
    public static final String PREF_COUNTRY_ID = "pref_country_id";
    public static final String PREF_COUNTRY_CODE = "pref_country_code";
    public static final String PREF_COUNTRY_LIST_SYNCED = "pref_country_list_synced";

    /**
     * Returns null when no country has been stored yet, so callers must handle a first run with no
     * country chosen.
     */
    public static String getCurrentCountryID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        return sp.getString(PREF_COUNTRY_ID, null);
    }

    public static String getCurrentCountryCode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        return sp.getString(PREF_COUNTRY_CODE, null);
    }

    public static void setCurrentCountryID(Context context, String countryID) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        // commit() writes synchronously, so the value is on disk before the method returns.
        sp.edit().putString(PREF_COUNTRY_ID, countryID).commit();
    }

    public static void setCurrentCountryCode(Context context, String countryCode) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        sp.edit().putString(PREF_COUNTRY_CODE, countryCode).commit();
    }

    /**
     * Defaults to false until setCountryListSynced has been called once.
     */
    public static boolean isCountryListSynced(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        return sp.getBoolean(PREF_COUNTRY_LIST_SYNCED, false);
    }

    /**
     * This can only set the flag to true; nothing in this class clears it.
     */
    public static void setCountryListSynced(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        sp.edit().putBoolean(PREF_COUNTRY_LIST_SYNCED, true).commit();
    }
}
