// Stand-in for the AppLovin SDK's AppLovinAdView: there is no ad service here; this is a plain
// empty view that never receives an ad, so its listener is never called.
package com.applovin.adview;

import android.content.Context;
import android.view.View;

import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;

public class AppLovinAdView extends View {

    private final AppLovinAdSize adSize;
    private AppLovinAdLoadListener adLoadListener;

    public AppLovinAdView(AppLovinAdSize adSize, Context context) {
        super(context);
        this.adSize = adSize;
    }

    public void setAdLoadListener(AppLovinAdLoadListener adLoadListener) {
        this.adLoadListener = adLoadListener;
    }

    /**
     * Fetches nothing, unlike the AppLovin SDK, where this loads an ad into the view.
     */
    public void loadNextAd() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adLoadListener = null;
    }
}
