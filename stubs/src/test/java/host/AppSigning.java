// Host part (tests and Start only): gives the app's package a signing certificate, as an installed APK
// has; Robolectric's package info has none (the API's request signing reads it).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import java.util.Collections;

public class AppSigning {
    public static void sign(Context context) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo =
                new SigningInfo(3, Collections.singletonList(new Signature("0123456789abcdef")),
                        Collections.emptyList(), Collections.emptyList());
    }
}
