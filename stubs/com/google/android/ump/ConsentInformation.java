/*
 * Stand-in for the consent SDK's consent state (see UserMessagingPlatform). The info update always
 * succeeds, on the main thread after the call returns; from then on ads may be requested, and that
 * is kept in the app's preferences for later starts.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private final SharedPreferences state;

    ConsentInformation(Context context) {
        state = context.getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Ads become allowed whatever the user's region or choice, unlike the SDK, where this
            // follows the consent status.
            state.edit().putBoolean("can_request_ads", true).apply();
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public boolean canRequestAds() {
        return state.getBoolean("can_request_ads", false);
    }
}
