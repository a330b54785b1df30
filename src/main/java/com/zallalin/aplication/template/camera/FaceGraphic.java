/*
 * Draws sticker bitmaps for the eyes, nose, mouth and head over one detected face on the overlay's
 * canvas. The constructor loads the drawables chosen by the FacePartCache indexes into static
 * bitmaps, so all instances share whatever was loaded last. update stores the latest Face and
 * landmark points and asks the overlay to redraw; draw recomputes each part's matrix only on
 * odd-numbered calls and reuses the previous matrices otherwise. Each matrix maps preview
 * coordinates to view coordinates through translateX and translateY, sizes the bitmap from a
 * landmark distance or the face width, and rotates it by the angle between two landmarks.
 */
package com.zallalin.aplication.template.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.Camera;
import android.util.Log;

import com.google.android.gms.vision.face.Face;
import com.zallalin.aplication.template.ads.BitmapSampler;
import com.zallalin.aplication.template.ads.FacePartCache;

/**
 * Graphic instance for rendering face part bitmaps within an associated graphic overlay view.
 */
public class FaceGraphic extends GraphicOverlay.OverlayGraphic {

    /**
     * Static, so constructing any instance nulls and reloads them for every instance.
     */
    private static Bitmap eyesBitmap = null;
    private static Bitmap noseBitmap = null;
    private static Bitmap headBitmap = null;
    private static Bitmap mouthBitmap = null;
    /**
     * Width over height of each decoded bitmap; left unchanged when decoding returns null.
     */
    private static float eyesAspect;
    private static float noseAspect;
    private static float headAspect;
    private static float mouthAspect;

    private static final int COLOR_CHOICES[] = {
            Color.BLUE,
            Color.CYAN,
            Color.GREEN,
            Color.MAGENTA,
            Color.RED,
            Color.WHITE,
            Color.YELLOW
    };
    /**
     * Each new instance advances this before reading it, so the first instance gets CYAN and later
     * ones cycle through the list.
     */
    private static int mCurrentColorIndex = 0;

    private Paint bitmapPaint;


    private Paint boxPaint;
    private Paint textPaint;
    private Paint outlinePaint;

    private int faceId;

    private Matrix eyesMatrix = new Matrix();
    private PointF rightEye, leftEye;

    private Matrix noseMatrix = new Matrix();
    private PointF nose;

    private Matrix headMatrix = new Matrix();
    private Matrix mouthMatrix = new Matrix();
    private PointF mouthRight, mouthLeft;


    private int resourceId;

    GraphicOverlay overlay;
    public FaceGraphic(GraphicOverlay overlay) {
        super(overlay);


        bitmapPaint = new Paint();
        // Cleared first, so a part whose index is not above zero stays null and is not drawn.
        eyesBitmap = null;
        noseBitmap = null;
        headBitmap = null;
        mouthBitmap = null;

        this.overlay = overlay;

        mCurrentColorIndex = (mCurrentColorIndex + 1) % COLOR_CHOICES.length;
        final int selectedColor = COLOR_CHOICES[mCurrentColorIndex];

        boxPaint = new Paint();
        boxPaint.setColor(selectedColor);

        textPaint = new Paint();
        textPaint.setColor(selectedColor);
        textPaint.setTextSize(40.0f);


        outlinePaint  = new Paint();
        outlinePaint .setColor(selectedColor);
        outlinePaint .setStyle(Paint.Style.STROKE);
        outlinePaint .setStrokeWidth(5.0f);

        // The eyes are loaded whatever the index; the other parts only for indexes above zero.
        loadEyes(FacePartCache.eyesIndex);
        if(FacePartCache.headIndex > 0)
            loadHead(FacePartCache.headIndex);
        if(FacePartCache.noseIndex > 0)
            loadNose(FacePartCache.noseIndex);
        if(FacePartCache.mouthIndex > 0)
            loadMouth(FacePartCache.mouthIndex);

    }

    public void loadEyes(int eyes) {
        // The drawable name is the prefix plus the index, e.g. index 3 gives "eyes_3", decoded
        // through BitmapSampler with 500 by 500 bounds.
        resourceId = overlay.getResources().getIdentifier("eyes_" + eyes, "drawable",  overlay.getContext().getPackageName());
        eyesBitmap = BitmapSampler.decodeSampledResource(overlay.getResources(), resourceId, 500, 500);
        if (eyesBitmap != null)
            eyesAspect = (float) eyesBitmap.getWidth() / eyesBitmap.getHeight();
    }

    public void loadNose(int nose) {
        resourceId = overlay.getResources().getIdentifier("nose_" + nose, "drawable", overlay.getContext().getPackageName());
        noseBitmap = BitmapSampler.decodeSampledResource(overlay.getResources(), resourceId, 500, 500);
        if (noseBitmap != null)
            noseAspect = (float) noseBitmap.getWidth() / noseBitmap.getHeight();
    }

    public void loadHead(int head) {
        resourceId = overlay.getResources().getIdentifier("head_" + head, "drawable",  overlay.getContext().getPackageName());
        headBitmap = BitmapSampler.decodeSampledResource(overlay.getResources(), resourceId, 500, 500);
        if (headBitmap != null)
            headAspect = (float) headBitmap.getWidth() / headBitmap.getHeight();
    }

    public void loadMouth(int mouth) {
        resourceId = overlay.getResources().getIdentifier("mouth_" + mouth, "drawable", overlay.getContext().getPackageName());
        mouthBitmap = BitmapSampler.decodeSampledResource(overlay.getResources(), resourceId, 500, 500);
        if (mouthBitmap != null)
            mouthAspect = (float) mouthBitmap.getWidth() / mouthBitmap.getHeight();
    }

    public void setFaceId(int id) {
        faceId = id;
    }

    /**
     * Updates the face instance from the detection of the most recent frame.  Invalidates the
     * relevant portions of the overlay to trigger a redraw.
     */
    public void update(Face face,PointF leftEye,PointF rightEye,
                       PointF nose,PointF mouthLeft,PointF mouthRight) {
        // draw reads the face once into a local, so a face swapped in mid-draw does not mix with
        // the one already read.
        this.face = face;
        this.leftEye = leftEye;
        this.rightEye = rightEye;
        this.nose = nose;
        this.mouthLeft = mouthLeft;
        this.mouthRight = mouthRight;
        invalidate();
    }

    public volatile Face face;

    /**
     * Counts draw calls; its parity decides when points are swapped and matrices recomputed.
     */
    int frameCount = 0;
    /**
     * Draws the face annotations for position on the supplied canvas.
     */
    public void draw(Canvas canvas) {
        Face face = this.face;
        if (face == null) {
            return;
        }

        frameCount++;
        // back facing camera
        if(frameCount % 2 == 1 && FacePartCache.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            // On odd draws with the back camera, the stored left and right points are swapped in
            // place; the swap persists until update overwrites them.
            PointF tmpEye = leftEye;
            leftEye = rightEye;
            rightEye = tmpEye;
            PointF tmpMouth = mouthLeft;
            mouthLeft = mouthRight;
            mouthRight = tmpMouth;
        }

        // The first draw has frameCount 1, so a matrix is always computed before it is first used.
        if (frameCount % 2 == 1 && eyesBitmap != null && rightEye != null && leftEye != null) {
            computeEyesMatrix(
                    new PointF(translateX(leftEye.x), translateY(leftEye.y)),
                    new PointF(translateX(rightEye.x), translateY(rightEye.y)));
        }

        if (eyesBitmap != null && rightEye != null && leftEye != null) {
            canvas.drawBitmap(eyesBitmap, eyesMatrix, bitmapPaint);
        }

        if (frameCount % 2 == 1 && noseBitmap != null && nose != null) {
            computeNoseMatrix(
                    new PointF(translateX(nose.x), translateY(nose.y)),
                    face);
        }
        if (noseBitmap != null && nose != null) {
            canvas.drawBitmap(noseBitmap, noseMatrix, bitmapPaint);
        }

        if (frameCount % 2 == 1 && mouthBitmap != null && mouthRight != null && mouthLeft != null) {
            computeMouthMatrix(
                    new PointF(translateX(mouthLeft.x), translateY(mouthLeft.y)),
                    new PointF(translateX(mouthRight.x), translateY(mouthRight.y)));
        }
        if (mouthBitmap != null && mouthRight != null && mouthLeft != null) {
            canvas.drawBitmap(mouthBitmap, mouthMatrix, bitmapPaint);
        }

        // The head needs only the face box; its rotation is added only when both eye points are
        // known.
        if (frameCount % 2 == 1 && headBitmap != null)
            computeHeadMatrix(face);
        if (headBitmap != null) {

            canvas.drawBitmap(headBitmap, headMatrix, bitmapPaint);
        }
    }

    /**
     * Shared by the eye and mouth computations; whichever ran last leaves its value here.
     */
    int distance;
    private void computeEyesMatrix(PointF left, PointF right) {

        eyesMatrix.reset();
        distance = pixelDistance(left.x, left.y, right.x, right.y);

        // Example: eyes 52 px apart give width 200; with aspect 2 the height is 100 and the pivot
        // is (76, 52). The pre operations act first on bitmap points: scale to 200x100, rotate
        // about the pivot, then translate so the pivot lands on the left eye.
        int eyesWidth = (int) (distance / 0.26f);
        int eyesHeight = (int) (eyesWidth / eyesAspect);
        float pivotX = eyesWidth * 0.38f;
        float pivotY = eyesHeight * 0.52f;
        eyesMatrix.setTranslate(left.x - pivotX, left.y - pivotY);
        // angleBetween returns 90 for a level left-to-right pair, so subtracting 90 leaves a level
        // pair unrotated.
        eyesMatrix.preRotate(angleBetween(left, right) - 90, pivotX, pivotY);
        eyesMatrix.preScale((float) eyesWidth / eyesBitmap.getWidth(), (float) eyesHeight / eyesBitmap.getHeight());
    }


    private void computeNoseMatrix(PointF nose, Face face) {

        noseMatrix.reset();

        // The nose is as wide as the face box in view pixels: a 200 px face with scaleX 1.5 gives
        // 300.
        int noseW = (int) scaleX(face.getWidth());

        int noseH = (int) (noseW / noseAspect);
        float pivotX = noseW * 0.5f;
        float pivotY = noseH * 0.5f;
        noseMatrix.setTranslate(nose.x - pivotX, nose.y - pivotY);
        // These are the preview-space eye points, not the view points passed in for the nose.
        if(leftEye != null && rightEye != null) {
            // Uses the untranslated preview-space eye points. The rotation sign flips with the
            // camera facing.
            if(FacePartCache.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK)
                noseMatrix.preRotate(angleBetween(leftEye, rightEye) - 90, pivotX, pivotY);
            else
                noseMatrix.preRotate(-angleBetween(leftEye, rightEye) - 90, pivotX, pivotY);
        }
        Log.i("MojTag",""+noseW);

        noseMatrix.preScale((float) noseW / noseBitmap.getWidth(), (float) noseH / noseBitmap.getHeight());
    }

    private void computeHeadMatrix(Face face) {

        headMatrix.reset();

        float centreX = translateX(face.getPosition().x + face.getWidth() / 2.0f);
        float centreY = translateY(face.getPosition().y + face.getHeight() / 2.0f);

        // Example: a 200 px face with scaleX 1.5 gives 300 / 0.625 = 480; with aspect 1.2 the
        // height is 400, and the top-left of (cx - 240, cy - 400) puts the image's bottom edge on
        // the face centre.
        int headW = (int) (scaleX(face.getWidth()) / 0.625f);

        int headH = (int) (headW / headAspect);
        headMatrix.setTranslate(centreX - headW / 2, centreY - headH);
        if(leftEye != null && rightEye != null) {
            // postRotate turns the already placed image around the face centre. As for the nose,
            // the rotation sign flips with the camera facing.
            if(FacePartCache.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK)
                headMatrix.postRotate(angleBetween(leftEye, rightEye) - 90, centreX, centreY);
            else
                headMatrix.postRotate(-angleBetween(leftEye, rightEye) - 90, centreX, centreY);
        }
        // preScale acts on bitmap points before the translate and the later postRotate.
        headMatrix.preScale((float) headW / headBitmap.getWidth(), (float) headH / headBitmap.getHeight());
    }

    private void computeMouthMatrix(PointF left, PointF right) {
        mouthMatrix.reset();

        distance = pixelDistance(left.x, left.y, right.x, right.y);

        // Example: mouth corners 72 px apart give width 200 and pivotX 66, placed on the left
        // corner.
        int mouthW = (int) (distance / 0.36f);
        int mouthH = (int) (mouthW / mouthAspect);

        float pivotX = mouthW * 0.33f;
        float pivotY = mouthH * 0.205f;
        mouthMatrix.setTranslate(left.x - pivotX, left.y - pivotY);
        mouthMatrix.preRotate(angleBetween(left, right) - 90, pivotX, pivotY);

        mouthMatrix.preScale((float) mouthW / mouthBitmap.getWidth(), (float) mouthH / mouthBitmap.getHeight());
    }

    /**
     * The result is truncated toward zero.
     */
    private int pixelDistance(float x1, float y1, float x2, float y2) {
        return (int) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * Adds 90 degrees to the atan2 angle and maps it into 0 to 360: a right point directly below
     * the left one gives 90 + 90 = 180.
     */
    public float angleBetween(PointF left, PointF right) {
        float degrees = (float) Math.toDegrees(Math.atan2(right.y - left.y, right.x - left.x) + Math.PI / 2.0);
        if (degrees < 0)
            degrees += 360f;
        return degrees;
    }


}
