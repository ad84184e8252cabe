package com.appbrain;

/**
 * Stand-in for the AppBrain ad SDK's banner (not served here). The app only declares fields of
 * this type.
 */
public class AppBrainBanner {
}
