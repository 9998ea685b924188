package com.norvevio.smarttouch.external.firebase.ads;

import com.google.android.gms.ads.AdListener;

/**
 * The full-screen ad shown between screens. No ad is loaded here, so show goes straight on to the
 * listener's onAdClosed, which is where the callers continue.
 */
public class InterstitialAds {
    private static final InterstitialAds instance = new InterstitialAds();

    public static InterstitialAds getInstance() {
        return instance;
    }

    public void show(AdListener listener) {
        if (listener != null) {
            // Called before show returns, so code after the show call runs after the listener.
            listener.onAdClosed();
        }
    }
}
