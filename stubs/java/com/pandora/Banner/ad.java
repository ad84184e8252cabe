package com.pandora.Banner;

/**
 * Stand-in for the Pandora ad SDK's banner (not served here). The app only declares fields of
 * this type.
 */
public class ad {
}
