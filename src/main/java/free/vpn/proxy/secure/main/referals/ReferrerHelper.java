/*
 * Connects to Google Play's install referrer service as soon as it is constructed. The setup
 * callback reads the referrer details only when the response code is OK, and then ends the
 * connection. The other response codes and a service disconnect do nothing.
 */
package free.vpn.proxy.secure.main.referals;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class ReferrerHelper {
    private final InstallReferrerClient referrerClient;
    Context mContext;

    public ReferrerHelper(Context context) {
        mContext=context;
        // Building and connecting here means that creating a ReferrerHelper starts an asynchronous
        // connection; its result arrives later on the listener.
        referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.

                        getReferrerResponse();


                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    /**
     * Called only from the OK branch, because getInstallReferrer needs an established connection.
     * It joins the referrer string, the click time and install-begin time in seconds, and the
     * instant flag into one comma-separated string. The connection is ended only after a
     * successful read; on a RemoteException the stack trace is printed.
     */
    void getReferrerResponse() {
        try {
            ReferrerDetails response = referrerClient.getInstallReferrer();
            String referrerInfo=response.getInstallReferrer()
                    + ", referrerClickTime=" + response.getReferrerClickTimestampSeconds()
                    + ", appInstallTime=" + response.getInstallBeginTimestampSeconds()
                    + ", instantExperienceLaunched=" + response.getGooglePlayInstantParam();

            referrerClient.endConnection();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }
}
