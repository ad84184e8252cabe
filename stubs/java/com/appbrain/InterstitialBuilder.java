package com.appbrain;

/**
 * Stand-in for the AppBrain ad SDK's interstitial builder (not served here). The app only
 * declares fields of this type.
 */
public class InterstitialBuilder {
}
