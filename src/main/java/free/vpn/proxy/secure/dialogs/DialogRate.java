/*
 * Shows a non-cancelable star-rating dialog on the given activity and reports the chosen rating to
 * the caller's listener. Moving the bar relabels the send button with a plural stars string.
 * Pressing send wraps the result in a new View whose tag is 1 for five stars or 2 for one to four
 * stars, then closes the dialog.
 */
package free.vpn.proxy.secure.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;

import free.vpn.proxy.secure.R;

public class DialogRate extends DialogFragment {
    /**
     * Set to true by every press of send, including a press with no stars chosen; the close icon
     * leaves it unchanged.
     */
    boolean updateState=false;
    Dialog dialog = null;
    /**
     * Picks the plural form of R.plurals.stars for count and formats count into it; for example, a
     * rating of 3 yields the resource's form for 3.
     */
    public String getStars(Context context, int count){
        String stars;
        int quantity = count;
        if(count>Integer.MAX_VALUE){quantity=Integer.MAX_VALUE;}
        if(count<Integer.MIN_VALUE){quantity=Integer.MIN_VALUE;}
        stars=context.getResources().getQuantityString(R.plurals.stars, quantity, count);
        return stars;
    }

    public void showDialog(Activity activity, View.OnClickListener onClickListener) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_rate);

        RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.ratingBar);
        Button btnSend = (Button) dialog.findViewById(R.id.button_send);
        ratingBar.setRating(0);
        // Whole-star steps keep getRating at whole values, so the exact comparison with 5 and the
        // int cast in the listener both see whole stars.
        ratingBar.setStepSize(1);

        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            btnSend.setText(getStars(activity, (int) rating));
        });

        btnSend.setOnClickListener(v1 -> {
            View taggedView;
            boolean is5starts = ratingBar.getRating()==5;
            updateState=true;
            if (is5starts){
                taggedView = new View(activity);
                taggedView.setTag(1);
                onClickListener.onClick(taggedView);
            } else if(ratingBar.getRating()>0.0f){
                taggedView = new View(activity);
                taggedView.setTag(2);
                onClickListener.onClick(taggedView);
            }
            dialog.dismiss();

        });

        ImageView ivClose = (ImageView) dialog.findViewById(R.id.imageview_close);
        ivClose.setOnClickListener(v -> {
            dialog.dismiss();

        });
        dialog.show();

    }
}
