package com.zallalin.aplication.template.ads;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.prettyhalloweenmakeup.R;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Holds what the screens share: how many images each face part has and which one each part shows,
 * the camera facing, the photo taken and the finished image, and the values of settings.xml.
 */
public class FacePartCache
{
    private static FacePartCache instance;

    /**
     * 0 until countParts runs; step divides by these.
     */
    public static int eyesCount;
    public static int noseCount;
    public static int headCount;
    public static int mouthCount;

    /** The image each part shows. */
    public static int eyesIndex = 1;
    public static int noseIndex = 1;
    public static int headIndex = 1;
    public static int mouthIndex = 1;

    /**
     * Has the same value as CameraSource.CAMERA_FACING_FRONT, which switchCamera compares it with.
     */
    public static int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

    public Bitmap previewBitmap;
    public Bitmap thumbnailBitmap;

    /**
     * Filled through putValue; getValue returns null for a key never put.
     */
    private final HashMap<String, String> values = new HashMap<>();

    public static FacePartCache getInstance ()
    {
        if (instance == null)
        {
            instance = new FacePartCache();
        }
        return instance;
    }

    /**
     * Counts the drawables the app ships for each part, named eyes_N, nose_N, head_N and mouth_N.
     */
    public void countParts ()
    {
        eyesCount = countDrawables("eyes_");
        noseCount = countDrawables("nose_");
        headCount = countDrawables("head_");
        mouthCount = countDrawables("mouth_");
    }

    private static int countDrawables (String prefix)
    {
        int count = 0;
        // Counts matching names, not the highest number: eyes_1, eyes_2 and eyes_5 give 3.
        for (Field field : R.drawable.class.getFields())
        {
            if (field.getName().matches(prefix + "\\d+"))
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Moves an index by step, wrapping within count: with count 3, 2 moves on to 0 and 0 back to 2.
     */
    public static int step (int index, int count, int step)
    {
        // Java's % keeps the sign of the left side, so count is added back: (0 - 1) % 3 is -1,
        // then (-1 + 3) % 3 is 2.
        return ((index + step) % count + count) % count;
    }

    public void putValue (String key, String value)
    {
        values.put(key, value);
    }

    public String getValue (String key)
    {
        return values.get(key);
    }
}
