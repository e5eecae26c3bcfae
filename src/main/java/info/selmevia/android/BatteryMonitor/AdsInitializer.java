/*
 * Configures and starts the AppLovin SDK for a given context. Before initialization it picks the
 * max mediation provider, sets the do-not-sell privacy flag and registers test device advertising
 * ids. The asynchronous callback then sets the public static fields, mutes ad audio, registers the
 * test ids a second time and records whether the consent dialog applies. Until that callback runs,
 * the static fields hold their defaults.
 */
package info.selmevia.android.BatteryMonitor;

import android.content.Context;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

import java.util.ArrayList;
import java.util.List;

public class AdsInitializer {
    /**
     * Set to true only inside the initialization callback and never reset, so it reads false while
     * the SDK is still starting.
     */
    public static boolean initialized;
    /**
     * Becomes true only when the consent dialog state is APPLIES and is never set back to false.
     */
    public static boolean consentRequired;
    /**
     * Starts empty and is replaced by the SDK's country code in the callback.
     */
    public static String countryCode = "";

    public static void initialize(final Context context) {
        // Set up mediation provider settings

        AppLovinSdk.getInstance(context).setMediationProvider("max");

        AppLovinPrivacySettings.setDoNotSell(true, context);

        setTestDeviceIds(context);

        // Initialize AppLovin SDK
        AppLovinSdk.initializeSdk(context, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration config) {
                initialized = true;
                storeCountryCode(config);

                muteAudio(context);
                setTestDeviceIds(context);

                if (config.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.APPLIES) {
                    consentRequired = true;
                }
            }
        });
    }

    public static void muteAudio(Context context) {
        // Mute audio for all ads
        if (context != null) {
            AppLovinSdk.getInstance(context).getSettings().setMuted(true);
        }
    }

    public static void storeCountryCode(AppLovinSdkConfiguration config) {
        try {
            countryCode = config.getCountryCode();
        } catch (Exception ex) {
            // A failure is only logged, so countryCode keeps its earlier value, which is empty if
            // it was never set.
            ex.printStackTrace();
        }
    }

    public static void setTestDeviceIds(Context context) {
        // Register test devices
        if (context != null) {
            final List<String> testDeviceAdIds = new ArrayList<>();
            testDeviceAdIds.add("TEST_DEVICE_AD_ID_1");
            testDeviceAdIds.add("TEST_DEVICE_AD_ID_2");
            testDeviceAdIds.add("TEST_DEVICE_AD_ID_3");
            testDeviceAdIds.add("TEST_DEVICE_AD_ID_4");
            AppLovinSdk.getInstance(context).getSettings().setTestDeviceAdvertisingIds(testDeviceAdIds);
        }
    }
}
