// Stand-in for the AppLovin SDK's AppLovinPrivacySettings: there is no ad service here; the
// privacy flags are kept in memory only.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

    private static boolean doNotSell;
    private static boolean hasUserConsent;
    private static boolean isAgeRestrictedUser;

    public static void setDoNotSell(boolean doNotSell, Context context) {
        AppLovinPrivacySettings.doNotSell = doNotSell;
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        AppLovinPrivacySettings.hasUserConsent = hasUserConsent;
    }

    public static void setIsAgeRestrictedUser(boolean isAgeRestrictedUser, Context context) {
        AppLovinPrivacySettings.isAgeRestrictedUser = isAgeRestrictedUser;
    }
}
