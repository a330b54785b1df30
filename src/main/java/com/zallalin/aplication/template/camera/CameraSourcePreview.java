/*
 * Hosts a single SurfaceView child that shows a CameraSource preview, scaled to fill this view
 * with the overflow cropped equally on both sides. Starting is deferred: setCameraSource or start
 * only records a request, and startIfReady starts the source once the surface exists and camera
 * permission is granted, retried from surfaceCreated and from every onLayout. After a start, the
 * optional GraphicOverlay receives the preview size oriented to the screen. takePicture reaches
 * the source's Camera by reflection to choose the largest picture size, then turns the captured
 * bytes into a rotated, possibly mirrored Bitmap for the BitmapListener.
 */
package com.zallalin.aplication.template.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.zallalin.aplication.template.ads.FacePartCache;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Preview the camera image in the screen.
 */
public class CameraSourcePreview extends ViewGroup {

    /**
     * Null until set; onLayout reads its preview size and getCamera reads its Camera field by
     * reflection.
     */
    private CameraSource cameraSource;

    /**
     * Receives the final rotated and mirrored bitmap from takePicture's picture callback.
     */
    public interface BitmapListener {
        public void onBitmapCaptured(Bitmap bitmap);
    }

    private Context context;
    /**
     * When null, captured pictures are decoded and then dropped.
     */
    BitmapListener listener;

    private SurfaceView surfaceView;
    /**
     * Cleared only after a successful start, so a start blocked by a missing surface or permission
     * stays pending and is retried later.
     */
    private boolean startRequested;
    private boolean surfaceReady;

    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        startRequested = false;
        surfaceReady = false;

        surfaceView = new SurfaceView(context);
        // The callback must be registered now, before the surface exists, so surfaceCreated can
        // trigger the deferred start.
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }


    /**
     * Passing null stops the current source and clears the field without a new start; a non-null
     * source replaces the field and requests a start.
     */
    public void setCameraSource(CameraSource cameraSource) throws IOException {
        if (cameraSource == null) {
            stop();
        }

        this.cameraSource = cameraSource;

        if (this.cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }


    public void start(CameraSource cameraSource, GraphicOverlay overlay)
            throws IOException {
        // Assigned before setCameraSource so startIfReady can size this overlay in the same call.
        this.overlay = overlay;
        setCameraSource(cameraSource);
    }


    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }


    private void startIfReady() throws IOException {
        if (startRequested && surfaceReady) {
            // The permission is only checked, never requested; if it is denied, startRequested
            // stays true.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                cameraSource.start(surfaceView.getHolder());
                if (overlay != null) {
                    Size size = cameraSource.getPreviewSize();
                    // Example: a 1280x720 preview gives min 720 and max 1280, so the overlay gets
                    // 720x1280 in portrait and 1280x720 in landscape.
                    int min = Math.min(size.getWidth(), size.getHeight());
                    int max = Math.max(size.getWidth(), size.getHeight());
                    if (isPortraitMode()) {
                        overlay.setPreviewSize(min, max, cameraSource.getCameraFacing());
                    } else {
                        overlay.setPreviewSize(max, min, cameraSource.getCameraFacing());
                    }
                    overlay.clear();
                }
                startRequested = false;
            }
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceReady = true;
            try {
                startIfReady();
            } catch (IOException e) {
                // The failure is only logged; startRequested stays true, so the next onLayout
                // tries again.
                Log.e("CameraSourcePreview", "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            surfaceReady = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format,
                                   int width, int height) {

        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top,
                            int right, int bottom) {
        // Fallback used when no source is set or its preview size is not known yet.
        int previewWidth = 320;
        int previewHeight = 240;
        if (cameraSource != null) {
            Size size = cameraSource.getPreviewSize();
            if (size != null) {
                previewWidth = size.getWidth();
                previewHeight = size.getHeight();
            }
        }

        // Swap width and height sizes when in portrait, since it will be rotated
        // 90 degrees
        if (isPortraitMode()) {
            int tmp = previewWidth;
            previewWidth = previewHeight;
            previewHeight = tmp;
        }

        final int layoutWidth = right - left;
        final int layoutHeight = bottom - top;

        int childWidth = layoutWidth;
        int childHeight = layoutHeight;

        // Scales the preview to fill the parent and centers the overflowing side
        int offsetX = 0;
        int offsetY = 0;
        // Example: a 1080x2160 view with a 720x1280 preview (already swapped) gives ratioH 1.5 and
        // ratioV 1.6875, so the else branch makes childWidth 1215 and offsetX 67, laying the child
        // from x -67 to 1148.
        float ratioH = (float) (layoutWidth) / previewWidth;
        float ratioV = (float) (layoutHeight) / previewHeight;
        if (ratioH > ratioV) {
            childHeight = (int) (previewHeight * ratioH);
            offsetY = (childHeight - layoutHeight) / 2;
        } else {
            childWidth = (int) (previewWidth * ratioV);
            offsetX = (childWidth - layoutWidth) / 2;
        }

        // Every child gets the same rectangle, shifted left or up by the offset so the excess is
        // split between both edges.
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).layout(
                    -1 * offsetX,
                    -1 * offsetY,
                    childWidth - offsetX,
                    childHeight - offsetY);
        }

        try {
            // Layout is also a retry point for a start that was requested earlier.
            startIfReady();
        } catch (IOException e) {
            Log.e("CameraSourcePreview", "Could not start camera source.", e);
        }
    }

    /**
     * Any orientation other than landscape or portrait is treated as landscape.
     */
    private boolean isPortraitMode() {
        int orientation = context.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }

        Log.d("CameraSourcePreview", "isPortraitMode returning false by default");
        return false;
    }


    public void takePicture() {
        CameraSource.ShutterCallback shutterCallback = new CameraSource.ShutterCallback() {
            @Override
            public void onShutter() {

            }
        };
        CameraSource.PictureCallback pictureCallback = new CameraSource.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] bytes) {
                // The rotation and the mirror below are chosen from FacePartCache.cameraFacing,
                // not from the source's own facing.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                Matrix matrix = new Matrix();
                // A landscape-shaped capture is rotated upright: 270 degrees for the front camera,
                // otherwise 90.
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    if(FacePartCache.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        matrix.setRotate(270);
                    }
                    else
                        matrix.setRotate(90);
                }
                // The mirror negates x and is applied after the rotation; createBitmap sizes the
                // result to the transformed bounds, so the negative coordinates are shifted back
                // into the image.
                if(FacePartCache.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    Matrix mirror = new Matrix();
                    float[] m = {-1, 0, 0, 0, 1, 0, 0, 0, 1};
                    mirror.setValues(m);
                    matrix.postConcat(mirror);
                }
                Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                if (listener != null) {
                    listener.onBitmapCaptured(finalBitmap);
                }
            }

        };
        try {
            // If no Camera is found, the picture is taken with whatever size the camera already
            // has.
            if (getCamera() != null) {
                Camera.Parameters params = camera.getParameters();
                Camera.Size size = pickPictureSize(params.getSupportedPictureSizes());
                if (size != null) {
                    params.setPictureSize(size.width, size.height);
                } else {
                    // Reached when the camera reports no supported sizes (null or empty list).
                    params.setPictureSize(1280, 960);
                }
                camera.setParameters(params);
            }
            cameraSource.takePicture(shutterCallback, pictureCallback);
        } catch (Exception e) {
        }
    }

    /**
     * Chooses by the sum of width and height, keeping the first on ties: 4000x1000 (sum 5000)
     * beats 2000x2000 (sum 4000) though it has fewer pixels.
     */
    private Camera.Size pickPictureSize(List<Camera.Size> sizes) {
        int max = 0;
        Camera.Size pictureSize = null;
        if (sizes == null)
            return null;

        for (Camera.Size size : sizes) {
            if (size.width + size.height > max) {
                max = size.width + size.height;
                pictureSize = size;
            }
        }
        return pictureSize;
    }

    /**
     * Cache of the Camera read from the source, reused while it still answers getParameters.
     */
    Camera camera;

    /**
     * Probes the camera with getParameters; any exception counts as unusable.
     */
    public boolean isCameraUsable(Camera camera) {
        boolean ret = false;
        if (camera == null)
            return false;
        try {
            camera.getParameters();
            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    // Looks up the camera held by the camera source through reflection
    private Camera getCamera() {
        Field[] declaredFields;
        // Reuses the cached camera when it still works; otherwise scans CameraSource's declared
        // fields for the first of type Camera and reads it from the current source.
        if (camera != null && isCameraUsable(camera)) {
            return camera;
        } else {
            try {
                declaredFields = CameraSource.class.getDeclaredFields();
            } catch (Exception ex) {
                ex.printStackTrace();
                declaredFields = null;
            }
        }
        if (declaredFields != null) {
            for (Field field : declaredFields) {
                if (field.getType().getName().equals(Camera.class.getName())) {
                    field.setAccessible(true);
                    try {
                        camera = (Camera) field.get(cameraSource);
                    } catch (IllegalAccessException rx) {
                        rx.printStackTrace();
                    } catch (RuntimeException rx) {
                        rx.printStackTrace();
                    }
                    // Stops at the first Camera-typed field even if reading it failed, which
                    // leaves the earlier cached value in place.
                    break;
                }
            }
            return camera;
        }
        return null;
    }


    public void setListener(BitmapListener listener) {
        this.listener = listener;
    }
}
