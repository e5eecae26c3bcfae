// Stand-in for the AppLovin SDK's settings object (AppLovinSdk.getSettings()): there is no ad
// service here; the values are only kept.
package com.applovin.sdk;

import java.util.ArrayList;
import java.util.List;

public class AppLovinSdkSettings {

    private boolean muted;
    private List<String> testDeviceAdvertisingIds = new ArrayList<>();

    AppLovinSdkSettings() {
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setTestDeviceAdvertisingIds(List<String> testDeviceAdvertisingIds) {
        this.testDeviceAdvertisingIds = new ArrayList<>(testDeviceAdvertisingIds);
    }
}
