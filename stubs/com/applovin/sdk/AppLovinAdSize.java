// Stand-in for the AppLovin SDK's AppLovinAdSize: there is no ad service here; BANNER only names
// the size an AppLovinAdView is made for.
package com.applovin.sdk;

public class AppLovinAdSize {

    public static final AppLovinAdSize BANNER = new AppLovinAdSize();

    private AppLovinAdSize() {
    }
}
