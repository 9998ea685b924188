/*
 * Stand-in for Google Mobile Ads' AdListener (the ad service is not served here): the callback
 * the app overrides for the end of an ad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
