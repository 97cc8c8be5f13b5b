/*
 * Runs the User Messaging Platform consent flow and records in the shared App.isShowEeaAds flag
 * whether ads may be shown. requestConsentInfoUpdate must run first. It stores the
 * ConsentInformation that isPrivacyOptionsRequired later reads, and until then that method answers
 * false. Each of the four consent statuses sets the flag and reports through EaaAdsResponse. For
 * REQUIRED, the consent form is shown first and its result decides. showPrivacyOptionForm lets the
 * user reopen the privacy choices.
 */
package free.vpn.proxy.secure.ads;

import android.app.Activity;
import android.util.Log;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.utils.LogHelper;

public class EeaHelper {

    private ConsentInformation consentInformation;
    private void initializeMobileAdsSdk(Activity activity) {
    }

    /**
     * Returns true only when consent info has been fetched and its privacy options status is
     * REQUIRED. A null consent info or any exception gives false.
     */
    public boolean isPrivacyOptionsRequired() {
        try {
            if (consentInformation == null) {
                return false;
            }
            return consentInformation.getPrivacyOptionsRequirementStatus()
                    == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * The outcome is delivered through response from the SDK callbacks, not by the time this
     * method returns. The debug settings are built with no options set on the builder.
     */
    public void requestConsentInfoUpdate(Activity activity, EaaAdsResponse response) {
        ConsentDebugSettings debugSettings =
                new ConsentDebugSettings.Builder(activity)
                        .build();
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setConsentDebugSettings(debugSettings).build();
        // Kept in the field so that the callbacks below and isPrivacyOptionsRequired read the same
        // instance.
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> {
                    // The status is read again in each branch. NOT_REQUIRED and OBTAINED allow ads
                    // and succeed, while UNKNOWN turns ads off and fails.
                    if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                        // Ads can be loaded.
                        App.isShowEeaAds = true;
                        response.onSuccess();
                    } else if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.UNKNOWN) {
                        App.isShowEeaAds = false;
                        response.onFail();
                    } else if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                        App.isShowEeaAds = true;
                        response.onSuccess();
                    } else if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                        App.isShowEeaAds = false;
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                activity,
                                loadAndShowError -> {
                                    // A non-null error means the form could not be loaded or
                                    // shown, so ads stay off and the caller gets onFail.
                                    if (loadAndShowError != null) {
                                        // Consent gathering failed.
                                        Log.w("this", String.format("%s: %s",
                                                loadAndShowError.getErrorCode(),
                                                loadAndShowError.getMessage()));
                                        App.isShowEeaAds = false;
                                        response.onFail();
                                        return;
                                    }

                                    // Consent has been gathered.
                                    App.isShowEeaAds = true;
                                    response.onSuccess();
                                }
                        );
                    }
                    // Logged after the branches run. For REQUIRED the form result may arrive
                    // later, so this can show the status before the user answered.
                    LogHelper.writeLog("[OnConsentInfoUpdateSuccessListener]" + consentInformation.getConsentStatus());

                },
                (FormError error) -> {
                    // Consent gathering failed.
                    Log.w("this", String.format("%s: %s",
                            error.getErrorCode(),
                            error.getMessage()));
                    // An update failure reports onFail but leaves App.isShowEeaAds at whatever
                    // value it held before.
                    response.onFail();
                });
    }

    /**
     * Shows the privacy options form. Any form error passed to the callback is ignored.
     */
    public void showPrivacyOptionForm(Activity activity) {
        UserMessagingPlatform.showPrivacyOptionsForm(
                activity,
                formError -> {

                });
    }



}
