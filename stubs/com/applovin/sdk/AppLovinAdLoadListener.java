// Stand-in for the AppLovin SDK's AppLovinAdLoadListener: there is no ad service here; the
// stand-in AppLovinAdView never calls it.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {

    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
