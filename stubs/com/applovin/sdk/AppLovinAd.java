// Stand-in for the AppLovin SDK's AppLovinAd: there is no ad service here, so no ad is ever made.
package com.applovin.sdk;

public interface AppLovinAd {
}
