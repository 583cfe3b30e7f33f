/*
 * An Application subclass whose onCreate builds the process-wide singletons in a fixed order. It
 * publishes them in static fields that activities and views read directly.
 */
package ms.overlay.core;

import android.app.Application;

import com.calvidex.android.Scanner;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.winch.android.Winch;
import io.winch.android.util.ImageLoader;
import io.winch.android.util.core.BitmapMemoryCache;

import ms.overlay.Config;
import ms.overlay.util.MigrationUtils;
import ms.overlay.util.UIUtils;

/**
 * The application: opens the datastore, the scanner and the image loader that every screen uses.
 */
public class Overlay extends Application {

    public static Winch sWinch;
    public static MixpanelAPI mMixpanel;
    public static ImageLoader sImageLoader;
    public static Scanner sScanner;

    @Override
    public void onCreate() {
        super.onCreate();
        mMixpanel = MixpanelAPI.getInstance(this, Config.MIXPANEL_API_TOKEN);

        // These two migrations must run before the datastore opens. The post-open step needs the
        // opened Winch instance.
        MigrationUtils.cleanUpDeprecatedPreference(this);
        MigrationUtils.beforeDatabaseOpen(this);
        // Both database file names come from Config format strings, filled with the datastore id
        // and the database version.
        sWinch = Winch.open(this, String.format(Config.WINCH_DB_FN, Config.WINCH_DS_ID, Config.DATABASE_VERSION));
        MigrationUtils.afterDatabaseOpen(sWinch);
        sScanner = Scanner.open(this, String.format(Config.MS_DB_FN, Config.WINCH_DS_ID, Config.DATABASE_VERSION));

        // Built after sWinch, which it keeps. AsyncImageView loads through this instance.
        sImageLoader = new ImageLoader(sWinch, new BitmapMemoryCache(this));
        // Loads the typefaces that MSTextView reads.
        UIUtils.initTypeface(this);
    }
}
