/*
 * Stand-in for Google's User Messaging Platform (consent) SDK, which no registry here serves: only
 * the members this app calls, with no network. No consent form is required here, so the form step
 * ends at once without an error.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        // No form is ever shown here, unlike the SDK, which shows one when consent is required and
        // calls back once it is dismissed.
        listener.onConsentFormDismissed(null);
    }
}
