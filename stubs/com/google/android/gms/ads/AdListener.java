/*
 * Stand-in for the Google Mobile Ads SDK's listener (see MobileAds): AdView calls it when the
 * banner has loaded and when it is opened.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdOpened() {
    }
}
