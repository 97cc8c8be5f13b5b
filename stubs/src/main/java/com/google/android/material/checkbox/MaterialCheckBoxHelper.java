// Stand-in for the startup notice that ActivityView.onCreate opens with MaterialCheckBoxHelper.get(activity):
// not a Material class; the notice built from com.android.mrlee.google.customize.Strings (title, subtitle,
// message, a button that opens the link, a close button, a "don't show again" switch, an icon from assets).
package com.google.android.material.checkbox;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.android.mrlee.google.customize.Strings;

public class MaterialCheckBoxHelper {
    static final String PREFS = "MaterialCheckBoxHelper";
    static final String DONT_SHOW = "dont_show_again";

    public static void get(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        if (prefs.getBoolean(DONT_SHOW, false)) return;

        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, pad / 2, pad, 0);
        TextView subtitle = new TextView(activity);
        subtitle.setText(Strings.getSubtitle());
        TextView message = new TextView(activity);
        message.setText(Strings.getMessage());
        Switch dontShow = new Switch(activity);
        dontShow.setText(Strings.getSwitch());
        dontShow.setOnCheckedChangeListener((view, checked) -> prefs.edit().putBoolean(DONT_SHOW, checked).apply());
        body.addView(subtitle);
        body.addView(message);
        body.addView(dontShow);

        Drawable icon = null;
        try {
            icon = Drawable.createFromStream(activity.getAssets().open(Strings.getIconName()), Strings.getIconName());
        } catch (Exception ignored) {
        }
        new AlertDialog.Builder(activity)
                .setTitle(Strings.getTitle())
                .setIcon(icon)
                .setView(body)
                .setPositiveButton(Strings.getPositiveButton(), (dialog, which) ->
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Strings.getPositiveButtonLink()))))
                .setNegativeButton(Strings.getNegativeButton(), (dialog, which) -> dialog.dismiss())
                .show();
    }
}
