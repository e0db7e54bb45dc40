/*
 * Reports a mediated interstitial's outcome: the loaded ad, or the error.
 */
package com.bravotra.sdk.mediation;

public interface CustomEventInterstitialListener {
    void onInterstitialLoaded(CustomEventInterstitial interstitial);

    void onInterstitialFailed(Exception error);
}
