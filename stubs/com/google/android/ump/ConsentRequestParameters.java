/*
 * Stand-in for the consent SDK's request parameters (see UserMessagingPlatform). The stand-in has no
 * age rules, so the under-age tag is taken and not used.
 */
package com.google.android.ump;

public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
