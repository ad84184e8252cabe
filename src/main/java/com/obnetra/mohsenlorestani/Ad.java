package com.obnetra.mohsenlorestani;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pandora.Pandora;

/**
 * The app's ads: Pandora's settings (splash code, exchange ads, share address), a banner at the
 * foot of each screen and an interstitial.
 */
public class Ad {

    private static InterstitialAd interstitialAd;

    public static void InitializePandora(Context context) {
        Pandora.init(context);
    }

    public static void InitializeAds(Context context) {
        interstitialAd = new InterstitialAd(context);
    }

    public static void ShowBanner(Activity activity, RelativeLayout layout) {
        layout.addView(new AdView(activity));
    }

    public static void ShowInterstitial(Context context) {
        interstitialAd.show();
    }
}
