// Stand-in for Google UMP consent (com.google.android.ump): see ConsentInformation. The consent form is
// counted in consentFormsShown and closes at once with consent given; the privacy options form closes at once.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    /** How many consent forms were shown (read by tests). */
    public static int consentFormsShown;

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        if (info.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            consentFormsShown++;
            // Consent is stored as given without asking; the SDK shows a form.
            info.prefs.edit().putBoolean("obtained", true).apply();
        }
        listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
