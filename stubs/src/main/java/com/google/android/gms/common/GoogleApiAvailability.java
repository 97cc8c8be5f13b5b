// Stand-in for Play services' com.google.android.gms.common.GoogleApiAvailability: there are no Play
// services on this host, so the answer is SERVICE_MISSING.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Fixed here; the real one checks the device.
        return ConnectionResult.SERVICE_MISSING;
    }
}
