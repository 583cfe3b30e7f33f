/*
 * Shows a dialog that cannot be cancelled, telling the user the device is unsupported; its single
 * button finishes the given activity.
 */
package ms.overlay.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import ms.overlay.R;

public class AlertDialogUtils {

    public static void displayDeviceIncomptiblePromp(final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // With cancelling off, the back key and outside taps cannot dismiss the dialog, so the
        // quit button is the only way out.
        builder.setCancelable(false);

        builder.setTitle(activity.getString(R.string.unsupported_device));
        builder.setMessage(activity.getString(R.string.unsupported_device_msg));

        builder.setNeutralButton(activity.getString(R.string.btn_quit_dial), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                activity.finish();
            }
        });

        builder.show();
    }
}
