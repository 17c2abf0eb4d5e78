/*
 * Stand-in for the Google Mobile Ads SDK's banner (see MobileAds): a plain grey strip that the
 * layout inflates. loadAd loads it at once and tells the listener; a click on a loaded banner is an
 * ad opened and reaches the listener's onAdOpened.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;
    private boolean loaded;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        setOnClickListener(v -> {
            if (loaded && adListener != null) adListener.onAdOpened();
        });
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        // Every load succeeds here, so onAdFailedToLoad is never called, unlike the SDK, where a
        // load can fail.
        loaded = true;
        post(() -> {
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public void destroy() {
        loaded = false;
        adListener = null;
    }
}
