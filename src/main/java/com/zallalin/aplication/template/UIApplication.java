/*
 * Application start-up that fills static screen fields (diagonal, scaled density, width, height),
 * configures the Universal Image Loader singleton, and has FacePartCache count its parts before
 * each count is raised by one. MultiDex is installed in attachBaseContext, ahead of onCreate.
 */
package com.zallalin.aplication.template;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.multidex.MultiDex;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zallalin.aplication.template.ads.FacePartCache;

public class UIApplication extends Application
{
    /**
     * Display density, doubled for diagonals over 9 inches and multiplied by 1.5 for diagonals
     * over 6 inches.
     */
    public static float scale;
    public static float screenWidth;
    public static float screenHeight;
    public static double screenDiagonal;

    public static double diagonalInches;

    @Override
    public void onCreate ()
    {
        super.onCreate();
        screenDiagonal = computeScreenMetrics(getApplicationContext());

        initImageLoader();
        FacePartCache.getInstance().countParts();
        // Each count is raised by one right after countParts, once per process start.
        FacePartCache.eyesCount++;
        FacePartCache.noseCount++;
        FacePartCache.headCount++;
        FacePartCache.mouthCount++;

    }

    private void initImageLoader ()
    {

        // Images are cached in memory and decoded as RGB_565, which uses 2 bytes per pixel instead
        // of 4 for ARGB_8888.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache())
                .build();
        ImageLoader.getInstance().init(config);
    }

    public static double computeScreenMetrics (Context context)
    {

        WindowManager wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        final int densityDpi = metrics.densityDpi;

        // Pixels divided by dpi give inches. For example, 1080x1920 at 480 dpi gives 2.25 and 4
        // inches, squares 5.0625 and 16, and a diagonal of sqrt(21.0625), about 4.59 inches.
        final double widthInchesSquared = Math.pow(((double) width / densityDpi), 2);
        final double heightInchesSquared = Math.pow(((double) height / densityDpi), 2);

        {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Same formula on the resources' metrics, whose result sets the scale. For example,
            // 1600x2560 at 320 dpi gives sqrt(25 + 64), about 9.43 inches, so a density of 2.0
            // becomes a scale of 4.0.
            diagonalInches = Math.sqrt(
                    (dm.widthPixels * dm.widthPixels + dm.heightPixels
                            * dm.heightPixels))
                    / dm.densityDpi;
            scale=dm.density;

            if (diagonalInches>9)
            {
                scale=scale*2;
            }
            else if (diagonalInches> 6)
            {
                scale=(float)(scale*1.5);
            }

            Display display = wm.getDefaultDisplay();
            // Width and height in pixels from the default display, stored as floats.
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

        // The returned diagonal comes from the WindowManager metrics, not from the resources
        // metrics stored in diagonalInches.
        return Math.sqrt(widthInchesSquared + heightInchesSquared);
    }

    @Override
    protected void attachBaseContext (Context base)
    {
        super.attachBaseContext(base);
       // Installed here, before onCreate, so classes in secondary dex files are loadable by the
       // time application code runs.
       MultiDex.install(this);
    }
}
