/*
 * Static helpers that build and show a dialog in one call. Each alert's ok button only dismisses
 * it, while the update alert passes both its buttons to the caller's click listeners with a null
 * view. Each progress dialog is returned so that the caller can dismiss it when its work ends.
 */
package free.vpn.proxy.secure.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import free.vpn.proxy.secure.R;

/** The app's alert and progress dialogs. */
public class UIHelper {
    public static void showAlertDialog(Context context, int titleRes, int messageRes) {
        new AlertDialog.Builder(context).setTitle(titleRes).setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss()).show();
    }

    /**
     * Back presses and taps outside do not close this alert, so pressing ok is the only way to
     * dismiss it.
     */
    public static void showAlertDialogAutoCancelFalse(Context context, int titleRes, int messageRes) {
        new AlertDialog.Builder(context).setTitle(titleRes).setMessage(messageRes).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss()).show();
    }

    public static ProgressDialog showProgressDialog(Context context) {
        // The dialog is styled with R.style.DialogStyle, and its content is replaced by
        // R.layout.progress, so no message is shown.
        ProgressDialog dialog = new ProgressDialog(context, R.style.DialogStyle);
        dialog.setCancelable(false);
        dialog.show();
        // setContentView is called after show() because show() runs the dialog's onCreate, which
        // sets its own layout and would otherwise override this one.
        dialog.setContentView(R.layout.progress);
        return dialog;
    }

    public static ProgressDialog showProgressDialog(Context context, int messageRes) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(messageRes));
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /** Type 1 is an important update: it has no cancel button and cannot be dismissed. */
    public static void showAlertDialogUpdate(Activity activity, String message, String ok, String cancel,
                                             View.OnClickListener onOk, View.OnClickListener onCancel, int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(ok, (dialog, which) -> onOk.onClick(null));
        // onCancel is read only in the else branch, so for type 1 it is never called and may be
        // null.
        if (type == 1) {
            builder.setCancelable(false);
        } else {
            builder.setNegativeButton(cancel, (dialog, which) -> onCancel.onClick(null));
        }
        builder.show();
    }
}
