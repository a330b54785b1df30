/*
 * Shows a photo scaled to fit the view, finds faces in it with the Google Play services face
 * detector, and lays eye, nose, head and mouth stickers over the face nearest the centre; the user
 * can then drag, scale and rotate them. setBitmap scales the photo, runs detection and loads the
 * chosen part bitmaps. The first onDraw that has faces keeps only the centre face, works out each
 * part's pose from its landmarks and adds the stickers; the update* methods later swap or add one
 * part's art. A pose travels through the view-level fields posX, posY, scaleX, scaleY, rotation
 * and pendingTransform: a place* or update* method stages values there, addImage builds a
 * StickerImage, and its placeBitmap reads them back. Touches go to a TouchController, which calls
 * findTarget, select, report and transform here.
 */
package com.zallalin.aplication.template.customComponents;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.prettyhalloweenmakeup.R;
import com.zallalin.aplication.template.EditorActivity;
import com.zallalin.aplication.template.ads.BitmapSampler;
import com.zallalin.aplication.template.ads.FacePartCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements TouchController.TouchCallback so the controller can find, select and move the
 * StickerImage objects held in images.
 */
public class StickersArea extends View implements TouchController.TouchCallback {

    /**
     * Stickers in paint order, so index 0 lies underneath; findImageAt scans from the end, and
     * selectImage moves a sticker to the end to bring it to the front.
     */
    public ArrayList<StickerImage> images = new ArrayList<>();

    /**
     * Static, so it is shared by every StickersArea; selectImage sets it and clearSelection clears
     * it.
     */
    public static boolean hasSelection = false;
    /**
     * Static and shared by all instances; initDensity overwrites it, and setTransform refuses
     * poses that leave less than this many pixels of a sticker inside the view along an axis.
     */
    private static float minMargin = 100;
    /**
     * Static flag: onSizeChanged builds the offscreen buffer only while it is true and then clears
     * it, so later size changes in any instance skip the buffer.
     */
    public static boolean needsBuffer = true;

    EditorActivity editorActivity;

    /**
     * One placed sticker: its bitmap and drawable, an unrotated box computed from the intrinsic
     * size and scale, and a rotation in radians kept in prevRotation that draw and hitTest apply
     * around the box centre.
     */
    public class StickerImage {
        public Bitmap cachedBitmap;
        public Bitmap bitmap;
        public Matrix matrix;
        public Drawable drawable;

        public float left;
        public float top;
        public float right;
        public float bottom;

        /**
         * Starts true and placeBitmap clears it, so placeBitmap lays a sticker out only on its
         * first call.
         */
        private boolean fitted;
        private int id;

        public int size = 38;

        public int intrinsicWidth;
        public int intrinsicHeight;

        public int screenShort;
        public int screenLong;

        /**
         * Face index the sticker was placed for; replaceSticker unboxes it as an int, so it has to
         * hold an Integer.
         */
        public Object tag;
        /**
         * Part code matched by replaceSticker and reported to the listener: the update* methods
         * pass 1 for eyes, 2 for head, 3 for nose and 4 for mouth.
         */
        public int type;

        private int flags;

        /**
         * Last accepted pose: reportTransform seeds gestures from it, and hitTestPixel uses the
         * two scales to map touches back to bitmap pixels.
         */
        public float prevX;
        public float prevY;
        public float prevScaleX;
        public float prevScaleY;
        public float prevRotation;

        public boolean hidden;
        public boolean locked;

        /**
         * Only records state; nothing is drawn until placeBitmap creates the drawable and box,
         * which addImage calls right after.
         */
        public StickerImage(int id, Bitmap bitmap, int flags, Resources res, int type, Object tag)
        {
            matrix = new Matrix();
            this.id = id;
            this.bitmap = bitmap;
            this.flags = flags;
            this.type = type;
            fitted = true;
            this.tag = tag;
            hidden = false;
            locked = false;
            cachedBitmap = null;
            size = 38;

            computeScreenSize(res);
        }

        private void computeScreenSize(Resources res)
        {
            DisplayMetrics metrics = res.getDisplayMetrics();

            // In landscape screenLong takes the larger display dimension and screenShort the
            // smaller; in any other orientation the two are swapped.
            screenLong = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(metrics.widthPixels, metrics.heightPixels) : Math.min(metrics.widthPixels, metrics.heightPixels);
            screenShort = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(metrics.widthPixels, metrics.heightPixels) : Math.max(metrics.widthPixels, metrics.heightPixels);
        }

        /**
         * Wraps the bitmap in a drawable and gives the sticker its first pose: the staged one when
         * pendingTransform is set, otherwise unit scale and no rotation at the centre of viewWidth
         * and viewHeight, e.g. 540, 960 for 1080 by 1920. Those two are zero until setWidth and
         * setHeight are called.
         */
        public void placeBitmap(Bitmap bitmap)
        {
            if (!fitted)
                return;

            this.bitmap = bitmap;

            drawable = new BitmapDrawable(getResources(), this.bitmap);

            intrinsicWidth = drawable.getIntrinsicWidth();
            intrinsicHeight = drawable.getIntrinsicHeight();

            float middleX = viewWidth / 2;
            float middleY = viewHeight / 2;

            // Cleared before setTransform, so a second call returns early even if the first pose
            // was refused.
            fitted = false;

            if(pendingTransform)
            {
                setTransform(posX, posY, scaleX, scaleY, rotation);
                // Consumes the staged pose so a later addImage without staging falls back to the
                // centre.
                pendingTransform = false;

            }else
            {
                setTransform(middleX, middleY, 1.0f, 1.0f, 0);
            }
        }

        public boolean applyTransform(TouchController.TransformParams params)
        {

            // Bit 2 of touchMode picks separate x and y scales from the gesture; otherwise the
            // single gesture scale goes on both axes, keeping the aspect ratio, as with touchMode
            // at 1.
            return setTransform(params.getX(), params.getY(), (touchMode & 2) != 0 ? params.getScaleX() : params.getScale(), (touchMode & 2) != 0 ? params.getScaleY() : params.getScale(), params.getAngle());
        }

        /**
         * Centres the sticker at (x, y) with the given scales and rotation in radians and checks
         * the result against the view and the scale limits. On success it stores the pose in the
         * view-level fields and in this sticker's prev fields and returns true; on refusal the box
         * stays as it was and it returns false.
         */
        public boolean setTransform(float x, float y, float scaleX, float scaleY, float deltaAngle)
        {
            // Integer halving drops the odd pixel before scaling: a 301-pixel width at scale 2
            // gives 150 times 2, a half width of 300.
            float hWidth = (intrinsicWidth / 2) * scaleX;
            float hHeight = (intrinsicHeight / 2) * scaleY;

            float l = (x - hWidth);
            float t = (y - hHeight);
            float r = x + hWidth;
            float b = y + hHeight;

            // Example: with viewWidth 1080 and minMargin 98, a left edge at 990 exceeds 982 and
            // the pose is refused.
            if (!allowOutOfBounds && (l > (viewWidth - minMargin) || r < minMargin || t > (viewHeight - minMargin) || b < minMargin)) {
                // On refusal the prev fields are reset from the view-level fields, which hold the
                // last accepted pose or the one selectImage loaded, so the next gesture resumes
                // from there.
                prevX = posX;
                prevY = posY;
                prevScaleX = StickersArea.this.scaleX;
                prevScaleY = StickersArea.this.scaleY;
                prevRotation = rotation;
                return false;
            }

            // Each axis is held between 0.1 and 4 unless allowOutOfBounds is set; a pinch to 4.5
            // is refused.
            if ((scaleX > 4.0f && !allowOutOfBounds) || (scaleY > 4.0f && !allowOutOfBounds) || (scaleX < 0.1 && !allowOutOfBounds) || (scaleY < 0.1 && !allowOutOfBounds)) {
                prevX = posX;
                prevY = posY;
                prevScaleX = StickersArea.this.scaleX;
                prevScaleY = StickersArea.this.scaleY;
                prevRotation = rotation;

                return false;
            }

            // The view-level fields mirror the accepted pose because selectImage and the refusal
            // paths read them back.
            posX = x;
            posY = y;
            StickersArea.this.scaleX = scaleX;
            StickersArea.this.scaleY = scaleY;
            rotation = deltaAngle;

            prevX = x;
            prevY = y;
            prevScaleX = scaleX > 3 ? 3 : scaleX;
            prevScaleY = scaleY > 3 ? 3 : scaleY;

            prevScaleX = scaleX < 0.1f ? 0.1f : scaleX;
            prevScaleY = scaleY < 0.1f ? 0.1f : scaleY;
            prevRotation = deltaAngle;

            // The stored box is the unrotated one; draw and hitTest apply prevRotation around its
            // centre.
            left = l;
            top = t;
            right = r;
            bottom = b;

            return true;
        }

        /**
         * Undoes the sticker's rotation on the touch point by mapping it through the inverse of a
         * rotation of the given degrees about the box centre, then tests it against the unrotated
         * box. The point is copied, so the caller's array is unchanged; a matrix that cannot be
         * inverted counts as a miss.
         */
        public boolean hitTestRotated(float[] p, RectF r, float rotation)
        {
            Matrix rotateMatrix = new Matrix();
            float[] temp = Arrays.copyOf(p, 2);
            rotateMatrix.setRotate(rotation, r.centerX(), r.centerY());
            Matrix inverse = new Matrix();
            if (rotateMatrix.invert(inverse)) {
                inverse.mapPoints(temp);
                return hitTestPixel(r, temp[0], temp[1]);
            }
            return false;
        }

        /**
         * Counts a hit only on a non-transparent pixel. The offset inside the box is divided by
         * the scale to find the bitmap pixel: left 100, touch at 160 and prevScaleX 2 give column
         * 30. A null bitmap gives colour 0, a miss.
         */
        public boolean hitTestPixel(RectF rect, float x1, float y1)
        {
            // Is the point inside the rectangle bounds ?
            if ((x1 > rect.right) || (x1 < rect.left) || (y1 > rect.bottom) || (y1 < rect.top)) {
                return false;
            }

            // Get the pixel color at the specified point
            int pixelColor = bitmap == null ? 0 : bitmap.getPixel((int)((x1 - rect.left) / prevScaleX), (int)((y1 - rect.top) / prevScaleY));

            // Mask away the red, green and blue components
            // Return the pixel transparency
            return (pixelColor >>> 24) > 0;
        }

        public boolean hitTest(float x, float y)
        {
            float[] p = {x, y};

            RectF r = new RectF(left, top, right, bottom);

            // Radians to degrees for hitTestRotated: π/2 becomes 90.
            float angle = (float) (prevRotation * 180 / Math.PI);

            return hitTestRotated(p, r, angle);
        }

        /**
         * Draws the drawable stretched to the stored box, truncated to whole pixels, and rotated
         * by prevRotation in degrees about the box centre; save and restore keep the rotation from
         * reaching the stickers drawn after it.
         */
        public void draw(Canvas canvas)
        {
            if (drawable != null) {
                canvas.save();

                float px = (right + left) / 2;
                float py = (bottom + top) / 2;

                drawable.setBounds((int) left, (int) top, (int) right, (int) bottom);

                canvas.translate(px, py);
                canvas.rotate(prevRotation * 180.0f / (float) Math.PI);
                canvas.translate(-px, -py);
                drawable.draw(canvas);

                canvas.restore();
            }
            else
            {
                Log.v("testLog","drawable null");
            }
        }

        public float getPrevX() {
            return prevX;
        }
        public float getPrevY() {
            return prevY;
        }

        public float getPrevScaleX() {
            return prevScaleX;
        }
        public float  getPrevScaleY() {
            return prevScaleY;
        }
        public float getPrevRotation() {
            return prevRotation;
        }
    }

    /**
     * -1 means nothing is selected; otherwise it holds the id of the selected sticker.
     */
    int selectedId = -1;
    /**
     * Incremented before each use in addImage, so ids start at 1 and do not repeat within a view.
     */
    int nextId = 0;
    private TouchController<StickerImage> touchController = new TouchController<StickerImage>(this);
    /**
     * Last touch point passed in by selectImage or handleTransform.
     */
    private TouchController.TouchPoint touchPoint = new TouchController.TouchPoint();
    SelectionListener listener;
    // bit 1: rotation enabled, bit 2: separate x/y scaling
    private int touchMode = 1;
    /**
     * Offscreen bitmap sized to the view, with bufferCanvas drawing into it; both are created in
     * onSizeChanged.
     */
    private Bitmap bufferBitmap;
    public Canvas bufferCanvas;
    /**
     * Set only by setWidth and setHeight; placeBitmap and setTransform use them as the view
     * bounds.
     */
    public float viewWidth;
    public float viewHeight;
    private Paint paint = new Paint();

    public float posX;
    public float posY;

    /**
     * Display density, doubled above a 9-inch diagonal and raised by half above 6 inches in
     * initDensity.
     */
    float density = 0.0f;
    public Context context;

    /**
     * Shared scratch transform: the place* and update* methods stage values here, and placeBitmap
     * and setTransform read and write them.
     */
    public float scaleX = 1.0f, scaleY = 1.0f;
    /**
     * Staged or last accepted rotation, in radians.
     */
    public float rotation = 0.0f;
    /**
     * When set, setTransform skips both the on-screen margin check and the scale limits.
     */
    public boolean allowOutOfBounds;
    /**
     * Tells placeBitmap to take the staged pose instead of centring the sticker; place* and the
     * no-face branches of update* set it, and placeBitmap clears it once used.
     */
    public boolean pendingTransform = false;

    public StickersArea(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Stored before initDensity runs, because initDensity reads the field rather than the
        // parameter.
        this.context = context;
        initDensity();
        initPaint();
        // Marks placement as pending, so the first draw that has a photo and faces adds the
        // stickers.
        needsFaceDetection = true;
    };

    public void initPaint()
    {
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
    }

    public void setEditorActivity(EditorActivity editorActivity)
    {
        this.editorActivity = editorActivity;
    }

    public StickersArea(Context context)
    {
        // Chains to the two-argument constructor with no attributes, which chains to the
        // three-argument one, so density and paint are also set up along the way.
        this(context, null);
        this.context = context;
        initPaint();
        needsFaceDetection = true;
    };

    public void setListener(SelectionListener selectionListener)
    {
        listener = selectionListener;
    }

    /**
     * Estimates the diagonal in inches from pixels over dpi: 1080 by 1920 at 420 dpi gives about
     * 2.57 by 4.57 inches and 5.24 inches diagonal, so density keeps the display value.
     */
    public void initDensity() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        double wi = (double)metrics.widthPixels / (double)metrics.densityDpi;
        double hi = (double)metrics.heightPixels / (double)metrics.densityDpi;
        double screenInches = Math.sqrt((wi * wi) + (hi * hi));

        density = metrics.density;

        if (screenInches > 9) {
            density *= 2;
        } else if (screenInches > 6) {
            density *= 1.5;
        }

        // Integer division: a width of 1080 gives 108 minus 10, so 98, shared by all instances
        // through the static field.
        minMargin = (metrics.widthPixels / 10) - 10;
    }

    public StickersArea(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        this.context = context;
        initDensity();
        initPaint();
        needsFaceDetection = true;
    };

    public void setWidth(float width)
    {
        viewWidth = width;
    }

    public void setHeight(float height)
    {
        viewHeight = height;
    }

    public int getNumOfImages()
    {
        return images.size();
    }

    private Bitmap faceBitmap;

    /**
     * Scales the photo to fit inside the view, runs face detection on the scaled copy and loads
     * the chosen part bitmaps; placing waits for onDraw, which knows the centring offsets. Call it
     * after layout, since the ratio comes from getWidth and getHeight. A null bitmap does nothing.
     */
    public void setBitmap(Bitmap bitmap)
    {
        if(bitmap != null) {
            eyesBitmap = null;
            noseBitmap = null;
            headBitmap = null;
            lipsBitmap = null;

            // The smaller axis ratio keeps the aspect: a 3000 by 4000 photo in a 1080 by 1500 view
            // gives 0.36 and 0.375, so 0.36 and a 1080 by 1440 copy.
            float ratioX = getWidth() / (float) bitmap.getWidth();
            float ratioY = getHeight() / (float) bitmap.getHeight();
            float ratio = Math.min(ratioX, ratioY);
            fitScale = ratio;

            faceBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ratio), (int) (bitmap.getHeight() * ratio), true);

            // When FacePartCache records the front camera, only faces of relative size 0.35 and up
            // and only the most prominent one are reported; otherwise the minimum is 0.15.
            FaceDetector detector =
                    new FaceDetector.Builder(context)
                            .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                            .setClassificationType(0)
                            .setTrackingEnabled(true)
                            .setMode(1)
                            .setMinFaceSize(FacePartCache.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 0.35f : 0.15f)
                            .setProminentFaceOnly(FacePartCache.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                            .build();

            if (detector.isOperational()) {
                try {
                    // Face coordinates are in faceBitmap pixels, which is why placing later adds
                    // offsetX and offsetY. If the detector is not operational or an exception is
                    // thrown, applyStickers is skipped and faces keeps its previous value.
                    faces = detector.detect(new Frame.Builder().setBitmap(faceBitmap).build());
                    detector.release();
                    applyStickers();
                }
                catch (Exception e){

                }
            }

            invalidate();
        }

    }

    /**
     * Loads the bitmaps for the part indices held in FacePartCache into the shared static fields;
     * it adds no stickers, which detectFaces does later through placeAll.
     */
    private void applyStickers() {

        setStickerEyes(FacePartCache.eyesIndex);
        setStickerNose(FacePartCache.noseIndex);
        setStickerHead(FacePartCache.headIndex);
        setStickerLips(FacePartCache.mouthIndex);
    }

    /**
     * Swaps the art of the first sticker with this part code and face tag and returns true, or
     * returns false when there is none. The sticker keeps its box and intrinsic size, so the new
     * drawable is stretched into the old bounds when drawn.
     */
    private boolean replaceSticker(int partCode, Bitmap addBitmap, int faceNumber)
    {
        boolean changed = false;
        for(int i = 0; i < images.size(); i++)
        {
            if(images.get(i).type == partCode && (int) images.get(i).tag == faceNumber)
            {
                    images.get(i).bitmap = addBitmap;
                    images.get(i).drawable = new BitmapDrawable(getResources(), images.get(i).bitmap);
                    invalidate();

                changed = true;
                break;
            }
        }

        return changed;
    }

    /**
     * Resolves the drawable named eyes_ plus the index and decodes it, passing 500 by 500 to
     * BitmapSampler. The ratio is refreshed only when a bitmap comes back, so a failed load keeps
     * the previous ratio.
     */
    public void setStickerEyes(int index)
    {
        resourceId = getResources().getIdentifier("eyes_" + index, "drawable", getContext().getPackageName());
        eyesBitmap = BitmapSampler.decodeSampledResource(getResources(), resourceId, 500, 500);
        if(eyesBitmap != null)
        eyesRatio = ((float) eyesBitmap.getWidth()) / (float) eyesBitmap.getHeight();

    }

    /**
     * For each face with landmarks, reloads the points placeEyes reads, then replaces that face's
     * eyes sticker or places a new one. With no faces it replaces the sticker tagged 0 or adds one
     * at the view centre.
     */
    public void updateEyes(int index)
    {
        if(faces != null && faces.size() > 0)
        {
            for(int i = 0; i < faces.size(); i++)
            {
                Face face = faces.valueAt(i);
                // The landmark points are shared fields, so they are reset for each face to keep
                // one face's points from reaching the next.
                leftEyePoint = null;
                rightEyePoint = null;
                nosePoint = null;
                mouthLeftPoint = null;
                mouthRightPoint = null;

                if (face.getLandmarks() != null) {

                    leftEyePoint = getLandmark(face, Landmark.LEFT_EYE);
                    rightEyePoint = getLandmark(face, Landmark.RIGHT_EYE);
                    nosePoint = getLandmark(face, Landmark.NOSE_BASE);
                    mouthLeftPoint = getLandmark(face, Landmark.LEFT_MOUTH);
                    mouthRightPoint = getLandmark(face, Landmark.RIGHT_MOUTH);

                    resourceId = getResources().getIdentifier("eyes_" + index, "drawable", getContext().getPackageName());
                    eyesBitmap = BitmapSampler.decodeSampledResource(getResources(), resourceId, 500, 500);

                    if(!replaceSticker(1, eyesBitmap, i))
                    {
                        if(eyesBitmap != null) {
                            eyesRatio = ((float) eyesBitmap.getWidth()) / (float) eyesBitmap.getHeight();
                            placeEyes(i);
                        }
                    }

                    invalidate();
                }
            }
        }
        else
        {
            resourceId = getResources().getIdentifier("eyes_" + index, "drawable", getContext().getPackageName());
            eyesBitmap = BitmapSampler.decodeSampledResource(getResources(), resourceId, 500, 500);

            if(!replaceSticker(1, eyesBitmap, 0))
            {
                // Staging the view centre from getWidth and getHeight, rather than viewWidth and
                // viewHeight, decides where the sticker lands when no face is known.
                resetTransform();
                pendingTransform = true;
                posX = getWidth() / 2;
                posY = getHeight() / 2;
                addImage(eyesBitmap, 1, 0);
            }
        }
    }

    /**
     * Part bitmaps and ratios are static, so every StickersArea shares them; setBitmap nulls the
     * four bitmaps and the setSticker* and update* methods refill them.
     */
    private static Bitmap eyesBitmap;
    private static Bitmap noseBitmap;
    private int resourceId;
    private static Bitmap headBitmap;
    private static Bitmap lipsBitmap;
    private static float eyesRatio;
    private static float noseRatio;
    private static float headRatio;
    private static float lipsRatio;

    /**
     * Same as setStickerEyes for the nose_ drawables and noseRatio.
     */
    public void setStickerNose(int index)
    {
        resourceId = getResources().getIdentifier("nose_" + index, "drawable", getContext().getPackageName());
        noseBitmap = BitmapSampler.decodeSampledResource(getResources(), resourceId, 500, 500);
        if(noseBitmap != null)
        noseRatio = ((float) noseBitmap.getWidth()) / (float) noseBitmap.getHeight();
    }

    /**
     * Same flow as updateEyes, with part code 3 and placeNose.
     */
    public void updateNose(int index)
    {
        if(faces != null && faces.size() > 0)
        {
            for(int i = 0; i < faces.size(); i++)
            {
                Face face = faces.valueAt(i);
                leftEyePoint = null;
                rightEyePoint = null;
                nosePoint = null;
                mouthLeftPoint = null;
                mouthRightPoint = null;

                if (face.getLandmarks() != null) {

                    leftEyePoint = getLandmark(face, Landmark.LEFT_EYE);
                    rightEyePoint = getLandmark(face, Landmark.RIGHT_EYE);
                    nosePoint = getLandmark(face, Landmark.NOSE_BASE);
                    mouthLeftPoint = getLandmark(face, Landmark.LEFT_MOUTH);
                    mouthRightPoint = getLandmark(face, Landmark.RIGHT_MOUTH);

                    resourceId = getResources().getIdentifier("nose_" + index, "drawable", getContext().getPackageName());
                    noseBitmap = BitmapSampler.decodeSampledResource(getResources(), resourceId, 500, 500);

                    if(!replaceSticker(3, noseBitmap, i))
                    {
                        if(noseBitmap != null) {
                            noseRatio = ((float) noseBitmap.getWidth()) / (float) noseBitmap.getHeight();
                            placeNose(i);
                        }
                    }

                    invalidate();
                }
            }
        }else
        {
            resourceId = getResources().getIdentifier("nose_" + index, "drawable", getContext().getPackageName());
            noseBitmap = BitmapSampler.decodeSampledResource(getResources(), resourceId, 500, 500);

            if(!replaceSticker(3, noseBitmap, 0))
            {
                resetTransform();
                pendingTransform = true;
                posX = getWidth() / 2;
                posY = getHeight() / 2;
                addImage(noseBitmap, 3, 0);
            }
        }
    }

    /**
     * Same as setStickerEyes for the head_ drawables and headRatio.
     */
    public void setStickerHead(int index)
    {
        resourceId = getResources().getIdentifier("head_" + index, "drawable", getContext().getPackageName());
        headBitmap = BitmapSampler.decodeSampledResource(getResources(), resourceId, 500, 500);
        if(headBitmap != null)
        headRatio = ((float) headBitmap.getWidth()) / (float) headBitmap.getHeight();
    }

    /**
     * Same flow as updateEyes, with part code 2 and placeHead.
     */
    public void updateHead(int index)
    {
        if(faces != null && faces.size() > 0)
        {
            for(int i = 0; i < faces.size(); i++)
            {
                Face face = faces.valueAt(i);
                leftEyePoint = null;
                rightEyePoint = null;
                nosePoint = null;
                mouthLeftPoint = null;
                mouthRightPoint = null;

                if (face.getLandmarks() != null) {

                    leftEyePoint = getLandmark(face, Landmark.LEFT_EYE);
                    rightEyePoint = getLandmark(face, Landmark.RIGHT_EYE);
                    nosePoint = getLandmark(face, Landmark.NOSE_BASE);
                    mouthLeftPoint = getLandmark(face, Landmark.LEFT_MOUTH);
                    mouthRightPoint = getLandmark(face, Landmark.RIGHT_MOUTH);

                    resourceId = getResources().getIdentifier("head_" + index, "drawable", getContext().getPackageName());
                    headBitmap = BitmapSampler.decodeSampledResource(getResources(), resourceId, 500, 500);

                    if(!replaceSticker(2, headBitmap, i))
                    {
                        if(headBitmap != null) {
                            headRatio = ((float) headBitmap.getWidth()) / (float) headBitmap.getHeight();
                            placeHead(i);
                        }
                    }

                    invalidate();
                }
            }
        }else
        {
            resourceId = getResources().getIdentifier("head_" + index, "drawable", getContext().getPackageName());
            headBitmap = BitmapSampler.decodeSampledResource(getResources(), resourceId, 500, 500);

            if(!replaceSticker(2, headBitmap, 0))
            {
                resetTransform();
                pendingTransform = true;
                posX = getWidth() / 2;
                posY = getHeight() / 2;
                addImage(headBitmap, 2, 0);
            }
        }
    }

    /**
     * Same as setStickerEyes for the mouth_ drawables and lipsRatio.
     */
    public void setStickerLips(int index)
    {
        resourceId = getResources().getIdentifier("mouth_" + index, "drawable", getContext().getPackageName());
        lipsBitmap = BitmapSampler.decodeSampledResource(getResources(), resourceId, 500, 500);

        if(lipsBitmap != null) {
            lipsRatio = ((float) lipsBitmap.getWidth()) / (float) lipsBitmap.getHeight();
        }
    }

    /**
     * Same flow as updateEyes, with part code 4 and placeLips.
     */
    public void updateLips(int index)
    {
        if(faces != null && faces.size() > 0)
        {
            for(int i = 0; i < faces.size(); i++)
            {
                Face face = faces.valueAt(i);
                leftEyePoint = null;
                rightEyePoint = null;
                nosePoint = null;
                mouthLeftPoint = null;
                mouthRightPoint = null;

                if (face.getLandmarks() != null) {

                    leftEyePoint = getLandmark(face, Landmark.LEFT_EYE);
                    rightEyePoint = getLandmark(face, Landmark.RIGHT_EYE);
                    nosePoint = getLandmark(face, Landmark.NOSE_BASE);
                    mouthLeftPoint = getLandmark(face, Landmark.LEFT_MOUTH);
                    mouthRightPoint = getLandmark(face, Landmark.RIGHT_MOUTH);

                    resourceId = getResources().getIdentifier("mouth_" + index, "drawable", getContext().getPackageName());
                    lipsBitmap = BitmapSampler.decodeSampledResource(getResources(), resourceId, 500, 500);

                    if (!replaceSticker(4, lipsBitmap, i))
                    {
                        if(lipsBitmap != null) {
                            lipsRatio = ((float) lipsBitmap.getWidth()) / (float) lipsBitmap.getHeight();
                            placeLips(i);
                        }
                    }

                    invalidate();
                }
            }
        }else
        {
            resourceId = getResources().getIdentifier("mouth_" + index, "drawable", getContext().getPackageName());
            lipsBitmap = BitmapSampler.decodeSampledResource(getResources(), resourceId, 500, 500);

            if(!replaceSticker(4, lipsBitmap, 0))
            {
                resetTransform();
                pendingTransform = true;
                posX = getWidth() / 2;
                posY = getHeight() / 2;
                addImage(lipsBitmap, 4, 0);
            }
        }
    }

    // Returns the landmark of the given type, or a position derived from the cached relative offset
    private PointF getLandmark(Face face, int landmarkId) {
        for (Landmark landmark : face.getLandmarks()) {
            if (landmark.getType() == landmarkId) {
                return landmark.getPosition();
            }
        }
        // Example of the fallback: an offset of (0.3, 0.4) on a 200 by 250 face at (100, 200)
        // gives (160, 300). A null result makes the place* methods that need this point skip their
        // part.
        PointF result = landmarkCache.get(landmarkId);
        if (result == null) {
            return null;
        }
        float x = face.getPosition().x + (result.x * face.getWidth());
        float y = face.getPosition().y + (result.y * face.getHeight());
        return new PointF(x, y);
    }

    /**
     * Detected faces; after detectFaces it holds at most one, the centre face, at key 0. The
     * place* methods read it by position through valueAt.
     */
    private SparseArray<Face> faces;
    /**
     * True from construction until detectFaces first runs; within this class nothing sets it back.
     */
    boolean needsFaceDetection;

    /**
     * Needs the bitmap and both eye points, otherwise nothing is added. Width is the eye distance
     * over 0.26: eyes 52 pixels apart give 200; with eyesRatio 2 the height is 100, and a
     * 500-pixel-wide bitmap gets scaleX 0.4.
     */
    private void placeEyes(int faceNumber)
    {
        if (eyesBitmap != null && leftEyePoint != null && rightEyePoint != null)
        {
            resetTransform();
            pendingTransform = true;
            faceDistance = distance(leftEyePoint.x, leftEyePoint.y, rightEyePoint.x, rightEyePoint.y);
            int eyesWidth = (int) (faceDistance / 0.26f);
            int eyesHeight = (int) (eyesWidth / eyesRatio);

            posX = (leftEyePoint.x + rightEyePoint.x) / 2 + offsetX;
            // The centre sits at 0.97 of the mean eye y in bitmap pixels, before the offset: eyes
            // at y 400 give 388, so the shift grows with distance from the top of the photo.
            posY = (((leftEyePoint.y + rightEyePoint.y) * 0.97f) / 2) + offsetY;

            // angleBetween already adds π/2, so this is π more than atan2: with RIGHT_EYE straight
            // left of LEFT_EYE, atan2 gives π, the sum is 2π, a full turn, and the sticker is
            // drawn upright.
            rotation = (float) (angleBetween(leftEyePoint, rightEyePoint) + Math.PI / 2);
            scaleX = (float) eyesWidth / eyesBitmap.getWidth();
            scaleY = (float) eyesHeight / eyesBitmap.getHeight();

            addImage(eyesBitmap, 1, faceNumber);
        }
    }

    /**
     * Centres the nose sticker on the nose-base landmark and scales it evenly so its width matches
     * the face width: a 300-pixel face over a 500-pixel bitmap gives 0.6 on both axes. Rotation
     * follows the eyes when both are known and stays 0 otherwise.
     */
    private void placeNose(int faceNumber)
    {
        if (noseBitmap != null && nosePoint != null)
        {
            resetTransform();

            Face face = faces.valueAt(faceNumber);
            pendingTransform = true;

            posX = (nosePoint.x + nosePoint.x) / 2 + offsetX;
            posY = (nosePoint.y + nosePoint.y) / 2 + offsetY;

            scaleX = face.getWidth() / noseBitmap.getWidth();
            scaleY = face.getWidth() / noseBitmap.getWidth();

            if(leftEyePoint != null && rightEyePoint != null) {
                rotation = (float) (angleBetween(leftEyePoint, rightEyePoint) + Math.PI / 2);
            }

            addImage(noseBitmap, 3, faceNumber);
        }
    }

    /**
     * Width is the mouth-corner distance over 0.36 and the tilt follows the corners. Corners 72
     * pixels apart give width 200; with lipsRatio 2 the height is 100, so the centre is pushed
     * 29.5 pixels below the corners' midpoint.
     */
    private void placeLips(int faceNumber)
    {
        if (lipsBitmap != null && mouthRightPoint != null && mouthLeftPoint != null)
        {
            resetTransform();
            pendingTransform = true;
            faceDistance = distance(mouthLeftPoint.x, mouthLeftPoint.y, mouthRightPoint.x, mouthRightPoint.y);
            int lipsWidth = (int) (faceDistance / 0.36f);
            int lipsHeight = (int) (lipsWidth / lipsRatio);

            rotation = (float) (angleBetween(mouthLeftPoint, mouthRightPoint) + Math.PI / 2);

                scaleX = (float) lipsWidth / lipsBitmap.getWidth();
                scaleY = (float) lipsHeight / lipsBitmap.getHeight();

            posX = (mouthLeftPoint.x + mouthRightPoint.x) / 2 + offsetX;
            posY = ((mouthLeftPoint.y + mouthRightPoint.y) / 2 + offsetY) + (lipsHeight * 0.295f);

            addImage(lipsBitmap, 4, faceNumber);
        }
    }

    /**
     * Width is the face width over 0.625, i.e. 1.6 times, so a 250-pixel face gives 400. The
     * centre is lifted half the height above the face-box centre, putting the lower edge near the
     * face centre. Needs only the bitmap; it tilts with the eyes when both are known.
     */
    private void placeHead(int faceNumber)
    {
        if (headBitmap != null)
        {
            Face face = faces.valueAt(faceNumber);
            resetTransform();
            pendingTransform = true;
            float centerX = face.getPosition().x + (face.getWidth() / 2);
            float centerY = face.getPosition().y + (face.getHeight() / 2);

            float scale = 0.625f;

            int headWidth = (int) (face.getWidth() / scale);
            int headHeight = (int) (headWidth / headRatio);

            posX = centerX + offsetX;
            posY = (centerY - headHeight / 2) + offsetY;

            if(leftEyePoint != null && rightEyePoint != null) {
                rotation = (float) (angleBetween(leftEyePoint, rightEyePoint) + Math.PI / 2);
            }

                scaleX = (float) headWidth / headBitmap.getWidth();
                scaleY = (float) headHeight / headBitmap.getHeight();

            addImage(headBitmap, 2, faceNumber);
        }
    }

    /**
     * Loads the five landmark points of one face and places all four parts. Append order sets
     * stacking, so the lips draw over everything and the head covers eyes and nose where they
     * overlap. A face without landmarks gets nothing; faceNumber must be below faces.size().
     */
    public void placeAll(int faceNumber)
    {
        Face face = faces.valueAt(faceNumber);
        leftEyePoint = null;
        rightEyePoint = null;
        nosePoint = null;
        mouthLeftPoint = null;
        mouthRightPoint = null;

        if (face.getLandmarks() != null) {

            leftEyePoint = getLandmark(face, Landmark.LEFT_EYE);
            rightEyePoint = getLandmark(face, Landmark.RIGHT_EYE);
            nosePoint = getLandmark(face, Landmark.NOSE_BASE);
            mouthLeftPoint = getLandmark(face, Landmark.LEFT_MOUTH);
            mouthRightPoint = getLandmark(face, Landmark.RIGHT_MOUTH);

            placeEyes(faceNumber);
            placeNose(faceNumber);
            placeHead(faceNumber);
            placeLips(faceNumber);
            pendingTransform = false;
        }
    }

    /**
     * Clears the staging fields before each part so values do not leak between parts; a nose with
     * no eye points keeps rotation 0 instead of the eyes' angle.
     */
    private void resetTransform() {
        posX = 0;
        posY = 0;
        scaleX = 1;
        scaleY = 1;
        rotation = 0;
    }

    /**
     * Direction from point1 to point2 plus π/2, wrapped into 0 to 2π: a vector pointing straight
     * down the image gives π/2 plus π/2, which is π.
     */
    public float angleBetween(PointF point1, PointF point2) {
        float angle = (float) (Math.atan2(point2.y - point1.y, point2.x - point1.x) + Math.PI / 2);
        if (angle < 0) {
            angle += Math.PI * 2;
        }
        return angle;
    }

    /**
     * Relative landmark offsets, as fractions of the face box, read by getLandmark when the
     * detector omits a landmark.
     */
    private Map<Integer, PointF> landmarkCache = new HashMap<>();
    private PointF leftEyePoint;
    private PointF rightEyePoint;
    private PointF nosePoint;
    private PointF mouthLeftPoint;
    private PointF mouthRightPoint;

    private int distance(float x1, float y1, float x2, float y2)
    {
        // Truncates to whole pixels: points 3 and 4 apart on the two axes give 5, and a true
        // distance of 5.9 also gives 5.
        return (int) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    int faceDistance;
    float fitScale = 1f;

    /**
     * Same smaller-axis ratio as setBitmap, but from the canvas to faceBitmap, which is already
     * fitted, so a 1080 by 1500 canvas and a 1080 by 1440 bitmap give 1. faceBitmap must be set.
     */
    public double getFitScale(Canvas tempCanvas)
    {
        double canvasWidth = tempCanvas.getWidth();
        double canvasHeight = tempCanvas.getHeight();
        double bitmapWidth = faceBitmap.getWidth();
        double bitmapHeight = faceBitmap.getHeight();

        double ratioX = canvasWidth / bitmapWidth;
        double ratioY = canvasHeight / bitmapHeight;
        double ratio = Math.min(ratioX, ratioY);

        return ratio;
    }

    /**
     * Offsets that centre faceBitmap in the canvas, refreshed on every onDraw; the place* methods
     * add them to move face coordinates from the scaled photo onto the view.
     */
    int offsetX;
    int offsetY;

    /**
     * Returns null when faces is empty. Otherwise it keeps the first face, and a later face
     * replaces it only when its centre is strictly closer to the centre of faceBitmap, where the
     * faces were found.
     */
    private Face getCenterFace()
    {
        Face centerFace = null;
        float x0 = faceBitmap.getWidth() / 2;
        float y0 = faceBitmap.getHeight() / 2;
        for (int i = 0; i < faces.size(); ++i) {
            Face face = faces.valueAt(i);

            if (centerFace != null) {
                if (face != null) {
                    // Example: with a 1000 by 1000 bitmap and face centres at (450, 520) and (600,
                    // 500), the distances are 70 and 100, so the first face stays.
                    float x1 = face.getPosition().x + (face.getWidth() / 2);
                    float y1 = face.getPosition().y + (face.getHeight() / 2);
                    float x2 = centerFace.getPosition().x + (centerFace.getWidth() / 2);
                    float y2 = centerFace.getPosition().y + (centerFace.getHeight() / 2);

                    // Keeps the face whose center has the smaller Manhattan distance to the photo's center
                    if (Math.abs(x1 - x0) + Math.abs(y1 - y0) < Math.abs(x2 - x0) + Math.abs(y2 - y0))
                        centerFace = face;
                }
            } else centerFace = face;
        }

        return centerFace;
    }

    /**
     * Runs once. The centre face must be picked before faces.clear() empties the array; it is then
     * stored alone at key 0, so placeAll gets index 0 and update* later tag it as face 0.
     */
    private void detectFaces(Canvas canvas, double fitScale)
    {
        if (needsFaceDetection)
        {
            Face firstFace = getCenterFace();

            faces.clear();
            if(firstFace != null)
            {
                faces.put(0, firstFace);
            }

            for (int i = 0; i < faces.size(); ++i)
                placeAll(i);

            if(faces.size() == 0)
            {
                // Casts context to Activity, so the view needs an Activity context; the dialog
                // shows when no face was kept.
                MessageDialog messageDialog = new MessageDialog((Activity)context, context.getString(R.string.recoqnitionFailed));
                messageDialog.show();
            }

            // Cleared after placing so later redraws do not add another set of stickers.
            needsFaceDetection = false;
        }
    }

    Paint bitmapPaint = new Paint();

    /**
     * Draws the photo centred, places stickers on the first draw that has faces, then paints every
     * sticker in list order. Placing happens here because offsetX and offsetY come from the
     * canvas; stickers added by detectFaces are painted in the same pass.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(faceBitmap != null)
        {
            // Example: a 1080 by 1500 canvas and a 1080 by 1440 photo give offsets 0 and 30.
            offsetX = (int) (0.5f * (canvas.getWidth() - faceBitmap.getWidth()));
            offsetY = (int) (0.5f * (canvas.getHeight() - faceBitmap.getHeight()));

            canvas.drawBitmap(faceBitmap, offsetX, offsetY, bitmapPaint);
        }

        if(faceBitmap != null && faces != null)
        {
            detectFaces(canvas, getFitScale(canvas));
        }

        if(images != null)
        {
            for(int i = 0, n = images.size();i < n; i++)
                images.get(i).draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchController.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (needsBuffer) {
            bufferBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(bufferBitmap);
            needsBuffer = false;
        }
    }

    /**
     * The four callbacks adapt the controller's untyped objects; each cast needs a StickerImage,
     * which is what findTarget returns.
     */
    @Override
    public Object findTarget(TouchController.TouchPoint touchPoint) {
        return findImageAt(touchPoint);
    }

    @Override
    public void select(Object object, TouchController.TouchPoint point) {
        selectImage((StickerImage)object, point);
    }

    @Override
    public void report(Object object, TouchController.TransformParams transformParams) {
        reportTransform((StickerImage)object, transformParams);
    }

    @Override
    public boolean transform(Object object, TouchController.TransformParams transformParams, TouchController.TouchPoint point) {
        return handleTransform((StickerImage)object, transformParams, point);
    }

    /**
     * Scans from the end of images so the topmost sticker under the point wins; returns null when
     * none is hit, transparent pixels included.
     */
    public StickerImage findImageAt(TouchController.TouchPoint touchPoint)
    {
        StickerImage sticker;
        int n = images.size();

        float x = touchPoint.getX();
        float y = touchPoint.getY();

        for(int i = n - 1;i >= 0; i--) {
            sticker = images.get(i);
            if (sticker.hitTest(x, y)) {
                return sticker;
            }
        }
        return null;
    }

    /**
     * Looks up by selectedId; returns null when nothing is selected or no sticker has that id.
     */
    public StickerImage getSelectedImage()
    {
        for(StickerImage image : images)
        {
            if(image.id == selectedId)
            {
                return image;
            }
        }
        return null;
    }

    /**
     * Tells the listener, moves the sticker to the end of images so it draws on top and is hit
     * first, and copies its last pose into the view-level fields that setTransform falls back to
     * on refusal. A null sticker leaves the selection as it was and only redraws.
     */
    public void selectImage(StickerImage stickerImage, TouchController.TouchPoint touchPoint)
    {
        this.touchPoint.set(touchPoint);

        if (stickerImage != null)
        {
            selectedId = stickerImage.id;

            if (listener != null) {
                listener.onSelected(selectedId, stickerImage.type);
            }

            images.remove(stickerImage);
            images.add(stickerImage);

            posX = stickerImage.getPrevX();
            posY = stickerImage.getPrevY();
            scaleX = stickerImage.getPrevScaleX();
            scaleY = stickerImage.getPrevScaleY();
            rotation = stickerImage.getPrevRotation();

            hasSelection = true;
        }

        invalidate();
    }

    /**
     * The topmost sticker, i.e. whichever was added or selected most recently, or null when there
     * are none.
     */
    public StickerImage getLastImage()
    {
        if(images.size() > 0)
            return images.get(images.size()-1);

        return null;
    }

    /**
     * Receives the selected sticker's id and part type, or -1 and -1 when the selection is
     * cleared.
     */
    public interface SelectionListener {
        public void onSelected(int index, int type);
    }

    public void reportTransform(StickerImage stickerImage, TouchController.TransformParams params) {
        // Seeds the controller with the sticker's pose. The single scale is the mean of the two,
        // so 0.4 and 0.6 give 0.5; bit 2 of touchMode swaps uniform scaling for separate scales,
        // and bit 1 enables rotation.
        params.set(stickerImage.getPrevX(), stickerImage.getPrevY(),
                (touchMode & 2) == 0, (stickerImage.getPrevScaleX() + stickerImage.getPrevScaleY()) / 2,
                (touchMode & 2) != 0, stickerImage.getPrevScaleX(), stickerImage.getPrevScaleY(),
                (touchMode & 1) != 0, stickerImage.getPrevRotation());
    }

    /**
     * Returns whether the pose was accepted; only then is the view redrawn.
     */
    public boolean handleTransform(StickerImage stickerImage, TouchController.TransformParams params, TouchController.TouchPoint touchPoint)
    {
        this.touchPoint.set(touchPoint);
        boolean changed = stickerImage.applyTransform(params);

        if(changed)
        {
            invalidate();
        }

        return changed;
    }

    /**
     * Appends the sticker on top and lays it out at once, so placeBitmap consumes any staged pose
     * before another placement can overwrite it. Flags are 0 and the result is always true.
     */
    public boolean addImage(Bitmap bitmap, int type, Object tag)
    {
        nextId++;
        images.add(new StickerImage(nextId, bitmap, 0, context.getResources(), type, tag));
        images.get(images.size() - 1).placeBitmap(bitmap);
        invalidate();

        return true;
    }

    /**
     * Resets selectedId and the static hasSelection flag; the sticker order stays as it is.
     */
    public void clearSelection()
    {
        selectedId = -1;

        if(listener != null) {
            listener.onSelected(selectedId, -1);
        }

        hasSelection = false;

        invalidate();
    }
}
