package com.pandora;

import android.content.Context;

/**
 * Stand-in for the Pandora ad SDK (not served here). The real SDK takes its settings from the ad
 * network; here they are fields, off unless a test sets them. The share address is the app's
 * store page.
 */
public class Pandora {
    public static int splashCode = 0;
    public static boolean exchangeAds = false;

    private static final Pandora instance = new Pandora();
    private String packageName = "";

    public static void init(Context context) {
        instance.packageName = context.getPackageName();
    }

    public static Pandora get() {
        return instance;
    }

    public int get_Splash_Code() {
        return splashCode;
    }

    public boolean showExchangeAds() {
        return exchangeAds;
    }

    public String get_ShareAddress() {
        return "market://details?id=" + packageName;
    }
}
