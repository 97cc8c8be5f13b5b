// Stand-in for Google UMP consent (com.google.android.ump): see ConsentInformation.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
