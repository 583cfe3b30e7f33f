/*
 * Holds the key names used to pass values between screens in intent extras.
 */
package ms.overlay.util;

public final class IntentUtils {

    public static final String FIRST_LAUNCH = "first_launch";
    public static final String MERCHANT_NAME = "merchant_name";
    public static final String CATALOG_ID = "catalog_id";
    public static final String CATALOG_TITLE = "catalog_title";
    public static final String OVERLAY_ITEM = "overlay_item";
}
