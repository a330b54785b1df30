// Stand-in for Mobile Vision's com.google.android.gms.vision.face.FaceDetector (not served). A plain
// detector, not a face recogniser: the region of the frame that stands out from the frame's
// background (the mean brightness of its border) is taken as the one face, and the landmarks are
// placed at fixed proportions of that region. A frame with nothing standing out, or with a region
// narrower than the minimum face size, gives no face. It finds one face at most, so the
// classification, tracking, mode and prominent-face settings make no difference to it.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FaceDetector extends Detector<Face> {
    public static final int NO_LANDMARKS = 0;
    public static final int ALL_LANDMARKS = 1;

    /** How far a pixel's brightness (0 to 255) must be from the background's to stand out. */
    private static final int CONTRAST = 40;

    /** Type, then x and y as proportions of the face; the subject's left is the image's right. */
    private static final float[][] LANDMARKS = {
            {Landmark.LEFT_EYE, 0.68f, 0.38f},
            {Landmark.RIGHT_EYE, 0.32f, 0.38f},
            {Landmark.NOSE_BASE, 0.5f, 0.6f},
            {Landmark.LEFT_MOUTH, 0.64f, 0.78f},
            {Landmark.RIGHT_MOUTH, 0.36f, 0.78f}};

    private final int landmarkType;
    private final float minFaceSize;

    private FaceDetector(int landmarkType, float minFaceSize) {
        this.landmarkType = landmarkType;
        this.minFaceSize = minFaceSize;
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] brightness = brightness(frame);
        int background = background(brightness, width, height);

        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Math.abs(brightness[y * width + x] - background) > CONTRAST) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }

        SparseArray<Face> faces = new SparseArray<>();
        float faceWidth = right - left + 1;
        float faceHeight = bottom - top + 1;
        if (right < 0 || faceWidth < minFaceSize * width) {
            return faces;
        }
        List<Landmark> landmarks = new ArrayList<>();
        if (landmarkType == ALL_LANDMARKS) {
            for (float[] landmark : LANDMARKS) {
                landmarks.add(new Landmark(new PointF(left + landmark[1] * faceWidth,
                        top + landmark[2] * faceHeight), (int) landmark[0]));
            }
        }
        // Always id 0, so one tracker follows every face; the real detector gives each newly seen
        // face a new id.
        faces.put(0, new Face(new PointF(left, top), faceWidth, faceHeight, landmarks));
        return faces;
    }

    private static int[] brightness(Frame frame) {
        int size = frame.getWidth() * frame.getHeight();
        int[] brightness = new int[size];
        Bitmap bitmap = frame.getBitmap();
        if (bitmap != null) {
            bitmap.getPixels(brightness, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
            for (int i = 0; i < size; i++) {
                int pixel = brightness[i];
                brightness[i] = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
            }
        } else {
            ByteBuffer data = frame.getGrayscaleImageData();
            for (int i = 0; i < size; i++) {
                brightness[i] = data.get(i) & 0xff;
            }
        }
        return brightness;
    }

    private static int background(int[] brightness, int width, int height) {
        long sum = 0;
        for (int x = 0; x < width; x++) {
            sum += brightness[x] + brightness[(height - 1) * width + x];
        }
        for (int y = 0; y < height; y++) {
            sum += brightness[y * width] + brightness[y * width + width - 1];
        }
        return (int) (sum / (2 * (width + height)));
    }

    public static class Builder {
        private int landmarkType = NO_LANDMARKS;
        private float minFaceSize = 0.1f;

        public Builder(Context context) {
        }

        public Builder setLandmarkType(int landmarkType) {
            this.landmarkType = landmarkType;
            return this;
        }

        public Builder setMinFaceSize(float proportionalMinFaceSize) {
            this.minFaceSize = proportionalMinFaceSize;
            return this;
        }

        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(landmarkType, minFaceSize);
        }
    }
}
