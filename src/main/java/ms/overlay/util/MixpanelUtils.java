/*
 * Collects the string constants used for analytics reporting: event names, super-property names,
 * per-event property names, and a mapping from share-target package names to reported service
 * labels.
 */
package ms.overlay.util;

public class MixpanelUtils {

    // general event
    public static final String E_APP_LAUNCHED = "App Launched";
    /**
     * Event names are sent exactly as written, so changing one splits its reports into two
     * different events.
     */
    public static final String E_APP_FIRST_LAUNCHED = "App First Launched";
    public static final String E_WEBVIEW_RELOADED = "Webview Reloaded";
    public static final String E_TUTORIAL_DISMISSED = "Tutorial Dismissed";

    // scanner event
    public static final String E_PAGE_SCANNED = "Page Scanned";

    // overlay event
    public static final String E_WISHLIST_OPENED = "Wishlist Opened";
    public static final String E_WISHLIST_FILTERED = "Wishlist Filtered";
    public static final String E_PRODUCT_REMOVED_FROM_WISHLIST = "Product Removed From Wishlist";
    public static final String E_PRODUCT_ADDED_TO_WISHLIST = "Product Added To Wishlist";
    public static final String E_PRODUCT_PAGE_VIEWED = "Product Page Viewed";
    public static final String E_PRODUCT_SHARED = "Product Shared";
    public static final String E_CATALOG_OPENED = "Catalog Opened";
    public static final String E_TEXT_SEARCH_PERFORMED = "Text Search Performed";
    public static final String E_COUNTRY_PANEL_OPENED = "Country Panel Opened";
    public static final String E_COUNTRY_CHOSEN = "Country Chosen";
    public static final String E_CATALOG_SYNCED = "Catalog Synced";
    public static final String E_PAGE_DISMISSED = "Page Dismissed";

    // super properties
    public static final String S_APP_VERSION_NAME = "App Version Code";
    /**
     * Super properties are meant to be attached to every event, unlike the P_ properties below,
     * which describe a single event.
     */
    public static final String S_APP_FIRST_LAUNCHED_ON = "App First Launched On";
    public static final String S_OVERLAY_COUNTRY = "Overlay Country";

    // event properties
    public static final String P_COUNTRY = "Country";
    /**
     * These keys go into per-event property objects. For example, the wish-list adapter fills
     * P_ACTION_SOURCE, P_MERCHANT and P_PRODUCT_TITLE.
     */
    public static final String P_MERCHANT = "Merchant";
    public static final String P_CATALOG_TITLE = "Catalog Title";
    public static final String P_PRODUCT_TITLE = "Product Title";
    public static final String P_SEARCH_QUERY = "Search Query";
    public static final String P_ACTION_SOURCE = "Action Source";
    public static final String P_NUMBER_OF_RESULTS = "Number Of Results";
    public static final String P_PAGE_NUMBER = "Page Number";
    public static final String P_SERVICE_NAME = "Service Name";

    // service names that the share action is bound to
    public final static String SERVICE_EMAIL = "com.android.email";
    /**
     * These values are compared exactly, ignoring no case, with the package name of the app the
     * user shared through.
     */
    public final static String SERVICE_GMAIL = "com.google.android.gm";
    public final static String SERVICE_GOOGLEPLUS = "com.google.android.apps.plus";
    public final static String SERVICE_MESSAGING = "com.android.mms";
    public final static String SERVICE_FACEBOOK = "com.facebook.katana";
    public final static String SERVICE_TWITTER = "com.twitter.android";

    // mapping from service names to mixpanel actions
    public final static String EMAIL = "Email";
    /**
     * Each label is paired with the SERVICE_ constant of the same name by getServiceName. OTHER is
     * the fallback, and the package name gets appended to it.
     */
    public final static String GMAIL = "Gmail";
    public final static String GOOGLEPLUS = "Google+";
    public final static String MESSAGING = "Messaging";
    public final static String FACEBOOK = "Facebook";
    public final static String TWITTER = "Twitter";
    public final static String OTHER = "Other";

    // maps a package name to the service name reported to mixpanel
    public static String getServiceName(String packageName) {
         // The checks run in order, and the first exact package match returns its label. Any other
         // package, such as "org.example.notes", becomes "Other (org.example.notes)". A null
         // packageName throws NullPointerException at the first equals call.
         return
                packageName.equals(MixpanelUtils.SERVICE_EMAIL)
                ? MixpanelUtils.EMAIL
                : packageName.equals(MixpanelUtils.SERVICE_MESSAGING)
                ? MixpanelUtils.MESSAGING
                : packageName.equals(MixpanelUtils.SERVICE_FACEBOOK)
                ? MixpanelUtils.FACEBOOK
                : packageName.equals(MixpanelUtils.SERVICE_TWITTER)
                ? MixpanelUtils.TWITTER
                : packageName.equals(MixpanelUtils.SERVICE_GMAIL)
                ? MixpanelUtils.GMAIL
                : packageName.equals(MixpanelUtils.SERVICE_GOOGLEPLUS)
                ? MixpanelUtils.GOOGLEPLUS
                : MixpanelUtils.OTHER.concat(String.format(" (%s)",packageName));
    }
}
