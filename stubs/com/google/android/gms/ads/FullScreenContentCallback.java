// Stand-in for the Google Mobile Ads SDK: the ad service is not rebuilt; every load reports no ad.
// Callbacks of a shown ad; our code overrides them and calls super, so each is an empty method here.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
