package com.norravio.library.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files at a reduced size.
 */
public class BitmapTools {

    /**
     * Decodes the file at path, sampled by the largest power of two that keeps it at least
     * width x height (a side of 0 or less is not bounded). Null when the file cannot be decoded.
     */
    public static Bitmap getBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        if (options.outWidth > 0 && options.outHeight > 0) {
            while ((width <= 0 || options.outWidth / (sample * 2) >= width)
                    && (height <= 0 || options.outHeight / (sample * 2) >= height)
                    && (width > 0 || height > 0)) {
                sample *= 2;
            }
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Crops the centre square of the image at path and scales it to edge x edge. Null when the
     * file cannot be decoded.
     */
    public static Bitmap centerSquareScaleBitmap(String path, int edge) {
        Bitmap bitmap = getBitmap(path, edge, edge);
        if (bitmap == null) {
            return null;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                (bitmap.getHeight() - side) / 2, side, side);
        Bitmap scaled = Bitmap.createScaledBitmap(square, edge, edge, true);
        if (square != bitmap && square != scaled) {
            square.recycle();
        }
        if (bitmap != scaled) {
            bitmap.recycle();
        }
        return scaled;
    }
}
