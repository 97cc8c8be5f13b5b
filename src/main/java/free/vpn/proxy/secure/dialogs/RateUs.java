/*
 * Shows a cancelable rate-us dialog on the given activity and passes a press on its OK label to
 * the caller's listener before closing. The dialog is kept in a field returned by getDialog, which
 * gives null until showDialog has run. Each call replaces the dialog and rebinds the two text view
 * fields.
 */
package free.vpn.proxy.secure.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import free.vpn.proxy.secure.R;

public class RateUs implements View.OnClickListener {
    Dialog dialog = null;
    TextView tvRateUsOnGoogle;
    TextView tvThanks;

    public Dialog getDialog() {
        return dialog;
    }

    @Override
    public void onClick(View v) {


    }

    /**
     * Resets every child of holder to the inactive star, then marks the first count children
     * active; for example, five children and a count of 3 make stars 0 to 2 active and stars 3 to
     * 4 inactive. Every child must be an ImageView and count must not exceed the child count, or
     * the cast fails or getChildAt returns null.
     */
    void drawSelectedStars(ConstraintLayout holder, int count){
        for(int n=0; n < holder.getChildCount(); n++) {
            ImageView imageView = (ImageView) holder.getChildAt(n);
            imageView.setImageResource(R.drawable.ic_rate_unactive_star);
        }

        for(int n=0; n < count; n++) {
            ImageView imageView = (ImageView) holder.getChildAt(n);
            imageView.setImageResource(R.drawable.ic_rate_active_star);
        }
    }

    public void showDialog(Activity activity, View.OnClickListener onClickListener) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_rate_ush);
        tvThanks = (TextView) dialog.findViewById(R.id.tv_thanks);
        ConstraintLayout holder = (ConstraintLayout) dialog.findViewById(R.id.cl_rate);
        final TextView tvOK = (TextView) dialog.findViewById(R.id.btn_ok);
        tvRateUsOnGoogle = (TextView) dialog.findViewById(R.id.textView8);

        ImageView ivClose =  (ImageView) dialog.findViewById(R.id.imageView6);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        tvOK.setOnClickListener(view -> {
            onClickListener.onClick(view);
            dialog.dismiss();
        });
        dialog.show();
    }
}
