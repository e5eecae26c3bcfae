// Stand-in for AppLovin MAX's MaxAdViewAdListener: there is no ad service here; the stand-in
// MaxAdView never calls it.
package com.applovin.mediation;

public interface MaxAdViewAdListener {

    void onAdLoaded(MaxAd ad);

    void onAdLoadFailed(String adUnitId, MaxError error);

    void onAdDisplayed(MaxAd ad);

    void onAdHidden(MaxAd ad);

    void onAdClicked(MaxAd ad);

    void onAdDisplayFailed(MaxAd ad, MaxError error);

    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
