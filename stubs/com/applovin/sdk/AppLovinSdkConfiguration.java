// Stand-in for the AppLovin SDK's AppLovinSdkConfiguration: there is no ad service here; it holds
// the country and consent dialog state that the stand-in AppLovinSdk.initializeSdk reports.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {

    public enum ConsentDialogState {
        UNKNOWN,
        APPLIES,
        DOES_NOT_APPLY
    }

    private final String countryCode;
    private final ConsentDialogState consentDialogState;

    AppLovinSdkConfiguration(String countryCode, ConsentDialogState consentDialogState) {
        this.countryCode = countryCode;
        this.consentDialogState = consentDialogState;
    }

    public ConsentDialogState getConsentDialogState() {
        return consentDialogState;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
