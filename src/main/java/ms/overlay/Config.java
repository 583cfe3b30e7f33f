/*
 * Shared constants: a version string, two file-name patterns that each take two %s arguments, and
 * the keys that identify the app to outside services.
 */
package ms.overlay;

public class Config {
    public static final String DATABASE_VERSION      = "1";
    public static final String MS_DB_FN              = "%s_%s_" + "ms.db";
    public static final String WINCH_DB_FN           = "%s_%s_winch";
    public static final String WINCH_DS_ID           = "YOUR_WINCH_DS_ID";
    public static final String WINCH_DS_SECRET       = "YOUR_WINCH_DS_SECRET";
    public static final String GOOGLE_SENDER_ID      = "YOUR_GOOGLE_SENDER_ID";
    public static final String MIXPANEL_API_TOKEN    = "YOUR_MIXPANEL_API_TOKEN";
    public static final String APPSFLYER_KEY         = "YOUR_APPSFLYER_KEY";
}
