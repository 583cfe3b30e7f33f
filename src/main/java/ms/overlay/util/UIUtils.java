/*
 * Provides shared UI helpers: cached typefaces loaded from assets, currency formatting, today's
 * date as a string, and screen size and density. The no-argument currency formatter and the
 * typeface fields depend on static state that must be set first, through setCurrentCurrencyCode
 * and initTypeface.
 */
package ms.overlay.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Date;

public class UIUtils {

    /**
     * Both typefaces stay null until initTypeface has run.
     */
    public static Typeface dinpro_bold;
    public static Typeface dinpro_medium;

    /**
     * This stays null until setCurrentCurrencyCode is called. In that state,
     * getCurrencyString(double) passes null to Currency.getInstance and throws.
     */
    public static String currencyCode = null;

    public static void initTypeface(Context context) {
        dinpro_bold = getBoldTypeface(context);
        dinpro_medium = getMediumTypeface(context);
    }

    public static Typeface getBoldTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/dinpro_bold.otf");
    }

    public static Typeface getMediumTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/dinpro_medium.otf");
    }

    public static String getCurrencyString(String currencyCode, double price) {
        // Currency.getInstance throws IllegalArgumentException for a code that is not a valid ISO
        // 4217 code.
        Currency currentCurrency = Currency.getInstance(currencyCode);
        // The formatter follows the device's default locale, so symbol placement and separators
        // vary by locale. Only the currency itself comes from the code.
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();

        currencyFormatter.setCurrency(currentCurrency);
        // Caps the decimals at the currency's usual count, which is 2 for EUR and 0 for JPY.
        currencyFormatter.setMaximumFractionDigits(currentCurrency.getDefaultFractionDigits());

        return currencyFormatter.format(price);
    }

    public static void setCurrentCurrencyCode(String code) {
        currencyCode = code;
    }

    public static String getCurrentCurrencyCode() {
        return currencyCode;
    }

    public static String getCurrencyString(double price) {
        return getCurrencyString(currencyCode, price);
    }

    public static String getCurrentDate() {
        return (String) DateFormat.format("yyyy-MM-dd", new Date().getTime());
    }

    public static float getScreenDensity(Activity activity) {
        return getMetrics(activity).density;
    }

    /**
     * This overload reads the metrics from the resources rather than from the window's display, so
     * it also works with a non-Activity context.
     */
    public static float getScreenDensity(Context context) { return context.getResources().getDisplayMetrics().density; }

    public static int getScreenHeight(Activity activity) {
        return getMetrics(activity).heightPixels;
    }

    public static int getScreenWidth(Activity activity) {
        return getMetrics(activity).widthPixels;
    }

    public static DisplayMetrics getMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills a new DisplayMetrics from the window's default display, so each call returns a
        // fresh snapshot.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics;
    }
}
