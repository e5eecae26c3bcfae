// Stand-in for AppLovin MAX's MaxAd: there is no ad service here, so no ad is ever made.
package com.applovin.mediation;

public interface MaxAd {
}
