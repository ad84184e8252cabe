/*
 * Holds displayImage, which returns the given image path unchanged.
 */
package com.obnetra.mohsenlorestani;

public class ImageUtil {
    public static String displayImage(String imagePath) {
        return imagePath;
    }

}
