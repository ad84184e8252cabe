/*
 * Application subclass that publishes itself in the static GlobalContext when created, then sets
 * up Pandora and then the ad helpers, in that order.
 */
package com.obnetra.mohsenlorestani;

import android.app.Application;

public class AppContext extends Application {

    public static AppContext GlobalContext = null;
    public static String pack = "";


    @Override
    public void onCreate() {
        super.onCreate();

        GlobalContext = this;

        Ad.InitializePandora(this);
        Ad.InitializeAds(this);

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
