/*
 * Shows a non-cancelable feedback dialog on the given activity, where the send button and the
 * close label each only dismiss it, with no callback to the caller.
 */
package free.vpn.proxy.secure.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import free.vpn.proxy.secure.R;

public class DialogRateFeedback extends DialogFragment {
    Dialog dialog = null;
    public void showDialog(Activity activity, View.OnClickListener onClickListener) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside taps do not close it, which leaves the two buttons to close it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_rate_feedback);
        dialog.show();
        // The views are looked up after show, which works because setContentView has already
        // inflated the layout.
        Button btnSend = (Button) dialog.findViewById(R.id.button_send);
        TextView tvClose = (TextView) dialog.findViewById(R.id.tv_close);
        btnSend.setOnClickListener(v -> {
            dialog.dismiss();
        });

        tvClose.setOnClickListener(v -> {
            dialog.dismiss();
        });


    }
}
