package ms.overlay.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calvidex.android.CalvidexError;

import io.winch.android.WinchError;

import ms.overlay.R;

/**
 * A better utils for creating Toast
 *
 */
public class ToastUtils {

    /**
     * The last toast shown, kept so the next show or dismiss can cancel it instead of waiting
     * behind it.
     */
    static Toast currentToast;

    /**
     * Dismiss the current toast
     *
     * @param activity the underlying activity
     */
    public static void dismiss(Activity activity) {
        // The activity argument is not used. Only the last toast is cancelled.
        if (currentToast != null) {
            currentToast.cancel();
        }
    }

    /**
     * Display a Toast with the given parameter
     *
     * @param activity the underlying activity
     * @param message the message to be displayed
     * @param isLongMessage whether to display this toast as a long message
     * @param hasYOffset whether we need to deal with the notion of Y-Offset (ActionBar)
     */
    public static void show(Activity activity, String message, boolean isLongMessage, boolean hasYOffset) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup)activity.findViewById(R.id.toast_layout_root));

        // Set the Text to show in TextView
        TextView text = (TextView)layout.findViewById(R.id.toast_text);
        text.setText(message);

        // let's detect if the toast has already been created
        // if the toast exists, we cancel it as a last resort
        if (currentToast != null) {
            // Cancelling first means rapid calls show only the newest message rather than a queue.
            currentToast.cancel();
        }

        currentToast = new Toast(activity);
        currentToast.setView(layout);

        if (isLongMessage) currentToast.setDuration(Toast.LENGTH_LONG);
        else currentToast.setDuration(Toast.LENGTH_SHORT);


        if (hasYOffset) {
            // we need to compute the delta between the ActionBar Height and the number of pixel
            // in between to show the toast at.
            int actionBarHeight = 0;

            TypedValue tv = new TypedValue();
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();

            if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, dm);
            // A positive offset moves the toast down from centre by half the action bar height. A
            // 56dp bar at density 2 is 112 px, giving a 56 px shift. If the theme has no
            // actionBarSize, the offset is 0.
            currentToast.setGravity(Gravity.CENTER, 0, actionBarHeight / 2);
        } else currentToast.setGravity(Gravity.CENTER, 0, 0);

        currentToast.show();
    }

    /**
     * Overloads taking a resource ID do nothing when activity is null. Unless given, duration is
     * short and the Y offset is applied.
     */
    public static void show(Activity activity, int resId) {
        if (activity != null)
            show(activity, activity.getString(resId), false, true);
    }

    public static void show(Activity activity, int resId, boolean longMessage) {
        if (activity != null)
            show(activity, activity.getString(resId), longMessage, true);
    }

    public static void show(Activity activity, int resId, boolean longMessage, boolean hasYOffset) {
        if (activity != null)
            show(activity, activity.getString(resId), longMessage, hasYOffset);
    }

    /**
     * Maps a Calvidex sync error code to a message, and unknown codes get the default message.
     * ms_err must not be null.
     */
    public static void show(Activity activity, CalvidexError ms_err, boolean longMessage, boolean hasYOffset) {
        if (activity != null) {
            int messageID;

            // Calvidex error codes: 5 busy, 9 no connection, 10 timeout, 13 slow connection
            switch (ms_err.getErrorCode()) {
                case 5:
                    messageID = R.string.sync_error_busy;
                    break;
                case 10:
                    messageID = R.string.sync_error_timeout;
                    break;
                case 9:
                    messageID = R.string.sync_error_noconn;
                    break;
                case 13:
                    messageID = R.string.sync_error_slowconn;
                    break;
                default:
                    messageID = R.string.sync_error_default;
                    break;
            }

            show(activity, messageID, longMessage, hasYOffset);
        }
    }

    /**
     * Winch numbers the same errors differently from Calvidex (no connection is 10 here, 9
     * there), so codes must not be copied between the two switches.
     */
    public static void show(Activity activity, WinchError w_err, boolean longMessage, boolean hasYOffset) {
        if (activity != null) {
            int messageID;

            // Winch error codes: 7 busy, 10 no connection, 11 timeout, 12 slow connection
            switch (w_err.getErrorCode()) {
                case 7:
                    messageID = R.string.sync_error_busy;
                    break;
                case 11:
                    messageID = R.string.sync_error_timeout;
                    break;
                case 10:
                    messageID = R.string.sync_error_noconn;
                    break;
                case 12:
                    messageID = R.string.sync_error_slowconn;
                    break;
                default:
                    messageID = R.string.sync_error_default;
                    break;
            }

            show(activity, messageID, longMessage, hasYOffset);
        }
    }
}
