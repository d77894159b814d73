// Stand-in for the Google Mobile Ads SDK: the ad service is not rebuilt; every load reports no ad.
// The error InterstitialAd.load reports through InterstitialAdLoadCallback.onAdFailedToLoad.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
