package com.zallalin.aplication.template.ads;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes drawables no larger than the size they are shown at needs.
 */
public class BitmapSampler
{
    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at least as large as
     * requested: 400x200 asked for 100x100 gives sample size 2, so 200x100. Returns null when
     * there is no such bitmap.
     */
    public static Bitmap decodeSampledResource (Resources res, int resId, int reqWidth, int reqHeight)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, without pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = 1;
        // Doubles the sample size while the next halving still meets both requested sides.
        while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
                && options.outHeight / (options.inSampleSize * 2) >= reqHeight)
        {
            options.inSampleSize *= 2;
        }
        // The second pass decodes the pixels at that sample size.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
