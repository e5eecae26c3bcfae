// Stand-in for Google Mobile Ads' AdView: there is no ad service here; this is a plain empty view
// that never shows an ad, and pause and destroy have nothing to stop.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void pause() {
    }

    public void destroy() {
    }
}
