/*
 * launch builds an activity of the class named in the intent's component and runs it through
 * setup. follow drives the main looper and switches to each activity that the current one starts.
 * The optional country step clicks the matching row's button and then follows again. printTexts
 * walks the view tree depth first. The final screen is drawn into a bitmap that native graphics
 * mode fills with real pixels.
 */
package ms.overlay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with Robolectric as its host: the application and the launcher named by the manifest, on a
 * device with a camera. With -Dcountry=CODE it picks that country on the country list, as a user would.
 * It prints the texts of the screen it lands on and writes a screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Set before any activity is created, so any feature check in the launcher's onCreate
        // already sees it.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Activity activity = follow(launch(pm.getLaunchIntentForPackage("ms.overlay")));

        String country = System.getProperty("country");
        // Acts only when the current screen holds the country list; otherwise the property is
        // ignored.
        if (country != null && activity.findViewById(R.id.country_list) != null) {
            // Rows are matched on the display name in the JVM's default locale. Under an English
            // locale, "FR" gives "France".
            String name = new Locale("", country).getDisplayCountry();
            ViewGroup list = activity.findViewById(R.id.country_list);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (name.equals(((TextView) row.findViewById(R.id.country_name)).getText().toString())) {
                    // There is no break, so every matching row is clicked.
                    row.findViewById(R.id.btn_choose_country).performClick();
                }
            }
            activity = follow(activity);
        }

        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
        View decor = activity.getWindow().getDecorView();
        // The size comes from Robolectric's layout of the window. A zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory. The target directory must exist, or
        // FileOutputStream throws.
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's explicit component. getLaunchIntentForPackage returns
        // null when there is no launcher entry, and that fails here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible in order.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the screen settle, then goes on to each screen that it starts, as the system would. */
    private static Activity follow(Activity activity) throws Exception {
        // Rounds of 50 ms. When a new activity starts, i is set to 0 and then incremented, so the
        // new screen gets 59 more quiet rounds before the loop ends.
        for (int i = 0; i < 60; i++) {
            // Runs the tasks already queued on the main thread, such as posted callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep lets background threads, such as executor work, post their results back.
            Thread.sleep(50);
            // Takes the next intent the activity started off the queue, so each intent is followed
            // once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                // The previous activity is left in place; only the newest one is followed.
                activity = launch(next);
                i = 0;
            }
        }
        return activity;
    }

    private static void printTexts(View view) {
        // Skips invisible and gone views together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped. TextView subclasses such as Button are printed too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
