package com.elvalio.api.fileApi.imageProcessors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Average hash of a picture: 64 bits, one per cell of an 8x8 grey copy, set where the cell is
 * brighter than the mean.
 */
public final class ImageHasher {

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static long hash(Bitmap bitmap) {
        Bitmap small = Bitmap.createScaledBitmap(bitmap, 8, 8, true);
        int[] grey = new int[64];
        long sum = 0;
        for (int i = 0; i < 64; i++) {
            int pixel = small.getPixel(i % 8, i / 8);
            grey[i] = (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;
            sum += grey[i];
        }
        long hash = 0;
        for (int i = 0; i < 64; i++) {
            if (grey[i] * 64L > sum) {
                hash |= 1L << i;
            }
        }
        return hash;
    }
}
