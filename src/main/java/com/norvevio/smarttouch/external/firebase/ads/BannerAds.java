/*
 * Sends a default ad request to the given banner; a null view is left alone.
 */
package com.norvevio.smarttouch.external.firebase.ads;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Loads the banner of a screen.
 */
public class BannerAds {
    public static void loadBanner(AdView adView) {
        if (adView != null) {
            adView.loadAd(new AdRequest.Builder().build());
        }
    }
}
