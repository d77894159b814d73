// Stand-in for the Google Mobile Ads SDK: the ad service is not rebuilt; every load reports no ad.
// An AdRequest carries nothing; it is only built and passed to InterstitialAd.load.
package com.google.android.gms.ads;

public class AdRequest {

    AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
