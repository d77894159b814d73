// Stand-in for the Google Mobile Ads SDK: the ad service is not rebuilt; every load reports no ad.
// load() posts onAdFailedToLoad on the main looper (the callback never runs inside load itself),
// so every caller keeps its InterstitialAd null and takes its no-ad path.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {

    /** Error code reported for every load: the request was fine but there is no ad. */
    static final int NO_FILL = 3;

    private FullScreenContentCallback callback;

    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAdFailedToLoad(new LoadAdError(NO_FILL, "No ad: the ad service is not available"));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Never reached with this stand-in (no ad is ever loaded); reports the show as failed. */
    public void show(Activity activity) {
        if (callback != null) {
            callback.onAdFailedToShowFullScreenContent(new AdError(NO_FILL, "No ad to show"));
        }
    }
}
