/*
 * Stand-in for Google Mobile Ads' AdView (the ad service is not served here): a plain empty view
 * with the members the app calls. It shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This requests and shows no ad, unlike the SDK's AdView.
     */
    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
