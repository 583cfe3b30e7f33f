package ms.overlay.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import ms.overlay.R;

public class AlertDialogUtils {

    /**
     * The dialog cannot be dismissed with back or an outside tap. The only way out is the quit
     * button, which finishes the given activity.
     */
    public static void displayDeviceIncomptiblePromp(final Activity mActivity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setCancelable(false);

        builder.setTitle(mActivity.getString(R.string.unsupported_device));
        builder.setMessage(mActivity.getString(R.string.unsupported_device_msg));

        builder.setNeutralButton(mActivity.getString(R.string.btn_quit_dial), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mActivity.finish();
            }
        });

        builder.show();
    }
}
