package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Google Mobile Ads interstitial (not served here): it shows no ad, it only logs
 * that one was shown.
 */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void show() {
        Log.i("InterstitialAd", "interstitial shown");
    }
}
