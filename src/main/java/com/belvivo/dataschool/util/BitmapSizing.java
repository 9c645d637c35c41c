/*
 * Picks a BitmapFactory inSampleSize from the image bounds already decoded into options.outWidth
 * and outHeight.
 */
package com.belvivo.dataschool.util;

import android.graphics.BitmapFactory;

public class BitmapSizing {
    /**
     * Rounds up to a power of two up to 8, e.g. 5 gives 8, and above 8 to a multiple of 8, e.g. 11
     * gives 16.
     */
    public static int roundToPowerOfTwo(BitmapFactory.Options options, int sampleWidth, int sampleHeight) {
        int initialSize = computeInSampleSize(options, sampleWidth, sampleHeight);
        int roundedSize;

        if (initialSize <= 8) {
            roundedSize = 1;

            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    public static int computeInSampleSize(BitmapFactory.Options options, int sampleWidth, int sampleHeight) {
        // sampleHeight acts as a pixel budget and sampleWidth as a minimum side; -1 disables
        // either one. A 4000x3000 image with 1000 and 1000000 gives lower ceil(sqrt(12))=4 and
        // upper min(4,3)=3, so 4 is returned.
        int windowWidth = sampleHeight;
        int windowHeight = sampleWidth;
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = windowWidth == -1 ? 1 : (int)Math.ceil(Math.sqrt(w * h / (double)windowWidth));
        int upperBound = windowHeight == -1 ? 128 : (int) Math.min(Math.floor(w / (double) windowHeight), Math.floor(h / (double) windowHeight));

        if (upperBound < lowerBound)
            return lowerBound;

        if (windowWidth == -1 && windowHeight == -1)
            return 1;

        if (windowHeight == -1)
            return lowerBound;

        return upperBound;
    }
}
