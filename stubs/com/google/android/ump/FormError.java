/*
 * Stand-in for the consent SDK's error (see UserMessagingPlatform). The stand-in never fails, so
 * none is ever made; the type is here for the app's listeners.
 */
package com.google.android.ump;

/**
 * There is no getErrorCode or getMessage here, unlike the SDK's FormError.
 */
public class FormError {
    private FormError() {
    }
}
