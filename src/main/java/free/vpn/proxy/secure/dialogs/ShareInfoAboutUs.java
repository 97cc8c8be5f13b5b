/*
 * Shows a non-cancelable sharing prompt on the given activity and reports which button was pressed
 * through the caller's listener. Each action builds a new View tagged 1 for btnVip, 2 for
 * ivFacebook and 3 for ivVk, calls the listener with it, then dismisses the dialog. tvLetsTry
 * closes the dialog without any callback. The body text comes from a string resource in which one
 * phrase is wrapped in a colored font tag before HTML parsing.
 */
package free.vpn.proxy.secure.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import free.vpn.proxy.secure.R;

public class ShareInfoAboutUs implements View.OnClickListener {
    Dialog dialog = null;

    public Dialog getDialog() {
        return dialog;
    }

    @Override
    public void onClick(View v) {


    }

    public void showDialog(Activity activity, View.OnClickListener onClickListener) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_share_info_about_us);

        TextView tvLetsTry = (TextView) dialog.findViewById(R.id.textView32);
        TextView tvTxt = (TextView) dialog.findViewById(R.id.textView4);

        tvLetsTry.setOnClickListener(v -> {

            dialog.dismiss();
        });

        ImageView ivFacebook = (ImageView) dialog.findViewById(R.id.imageView10);
        ivFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives this new View rather than the tapped icon, so callers tell
                // the actions apart by the tag alone.
                View v1 = new View(activity);
                v1.setTag(2);
                onClickListener.onClick(v1);
                dialog.dismiss();

            }
        });

        String htmlText = activity.getResources().getString(R.string.lbl_share_info_about_us_1);
        // String.replace only matches the exact Russian phrase, so if the resolved resource text
        // lacks it, nothing is colored and the text shows plain.
        htmlText=htmlText.replace("помогите друзьям","<font color='#10B9A3'>помогите друзьям</font>");

        // fromHtml turns the font tag into a color span, and it also interprets any other markup
        // in the resource.
        tvTxt.setText(Html.fromHtml(htmlText));


        ImageView ivVk = (ImageView) dialog.findViewById(R.id.imageView11);
        ivVk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View v1 = new View(activity);
                v1.setTag(3);
                onClickListener.onClick(v1);
                dialog.dismiss();

            }
        });

        Button btnVip = (Button) dialog.findViewById(R.id.btn_ok);
        btnVip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View v1 = new View(activity);
                v1.setTag(1);
                onClickListener.onClick(v1);
                dialog.dismiss();

            }
        });
        dialog.show();





    }
}
