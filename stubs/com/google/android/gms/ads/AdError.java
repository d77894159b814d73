// Stand-in for the Google Mobile Ads SDK: the ad service is not rebuilt; every load reports no ad.
// An error passed to the callbacks; our code only receives it.
package com.google.android.gms.ads;

public class AdError {

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError " + code + ": " + message;
    }
}
