/*
 * Asks for the camera permission when created and builds the camera source only once it is
 * granted, so until then cameraSource stays null and the start, switch and release steps skip it.
 * The face detector sends each face to its own FaceTracker, which adds a FaceGraphic to the
 * overlay, feeds it the face's landmark positions on each detection, and removes it when the face
 * is lost. Swipes step the four part indices kept in FacePartCache and reload the images through
 * the newest graphic. The facing lives in FacePartCache, so a switch rebuilds the source from it.
 * A capture hands its bitmap to EditorActivity through FacePartCache.previewBitmap.
 */
package com.zallalin.aplication.template;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.prettyhalloweenmakeup.R;
import com.zallalin.aplication.template.ads.FacePartCache;
import com.zallalin.aplication.template.camera.CameraSourcePreview;
import com.zallalin.aplication.template.camera.FaceGraphic;
import com.zallalin.aplication.template.camera.GraphicOverlay;

import java.io.IOException;

/**
 * The app's start: the camera preview with the current look drawn over the face it tracks. A swipe
 * moves the look on or back, one button switches the camera and another takes the picture for the
 * editor.
 */
public class CameraActivity extends BaseActivity implements BaseActivity.PermissionCallback,
                                                         GraphicOverlay.SwipeListener,
                                                         CameraSourcePreview.BitmapListener
{
    /**
     * Request code handed to the base class's requestPermission with the rationale and denial
     * messages.
     */
    private static final int CAMERA_REQUEST = 1;

    private CameraSourcePreview preview;
    private GraphicOverlay overlay;
    private CameraSource cameraSource;
    /**
     * The newest graphic; its part images are shared by every FaceGraphic, so a swipe reloads them
     * through it.
     */
    private FaceGraphic faceGraphic;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        preview = (CameraSourcePreview) findViewById(R.id.preview);
        overlay = (GraphicOverlay) findViewById(R.id.faceOverlay);
        preview.setListener(this);
        overlay.setSwipeListener(this);
        findViewById(R.id.capture).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                preview.takePicture();
            }
        });
        findViewById(R.id.switchCamera).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                switchCamera();
            }
        });
        // The answer comes back through onGranted or onDenied on this activity.
        requestPermission(Manifest.permission.CAMERA, CAMERA_REQUEST,
                getString(R.string.camera_rationale), getString(R.string.camera_denied), this);
    }

    @Override
    public void onGranted ()
    {
        createCameraSource();
        startCameraSource();
    }

    @Override
    public void onDenied ()
    {
    }

    /**
     * All landmarks are needed because FaceTracker.onUpdate looks up the eyes, the nose base and
     * the mouth corners; the MultiProcessor gives each detected face its own tracker.
     */
    private void createCameraSource ()
    {
        FaceDetector detector = new FaceDetector.Builder(getApplicationContext())
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .build();
        detector.setProcessor(new MultiProcessor.Builder<>(new MultiProcessor.Factory<Face>()
        {
            @Override
            public Tracker<Face> create (Face face)
            {
                return new FaceTracker();
            }
        }).build());
        cameraSource = new CameraSource.Builder(getApplicationContext(), detector)
                .setFacing(FacePartCache.cameraFacing)
                .build();
    }

    /**
     * A failed start releases and nulls the source, so later onResume and switchCamera calls skip
     * it.
     */
    private void startCameraSource ()
    {
        if (cameraSource != null)
        {
            try
            {
                preview.start(cameraSource, overlay);
            }
            catch (IOException e)
            {
                Log.e("CameraActivity", "Could not start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * A CameraSource's facing is fixed when it is built, so a switch stores the new facing and
     * rebuilds; with no source yet, only the stored facing changes and the next createCameraSource
     * uses it.
     */
    private void switchCamera ()
    {
        FacePartCache.cameraFacing = FacePartCache.cameraFacing == CameraSource.CAMERA_FACING_FRONT
                ? CameraSource.CAMERA_FACING_BACK : CameraSource.CAMERA_FACING_FRONT;
        if (cameraSource != null)
        {
            // The old source is released before its replacement is built, so the camera is free
            // when the new one starts.
            cameraSource.release();
            createCameraSource();
            startCameraSource();
        }
    }

    @Override
    protected void onResume ()
    {
        super.onResume();
        startCameraSource();
    }

    /**
     * Only the preview stops here; the source is kept so onResume can start it again, and
     * onDestroy releases it.
     */
    @Override
    protected void onPause ()
    {
        super.onPause();
        preview.stop();
    }

    @Override
    protected void onDestroy ()
    {
        super.onDestroy();
        if (cameraSource != null)
        {
            cameraSource.release();
        }
    }

    @Override
    public void onSwipeRight ()
    {
        moveLook(1);
    }

    @Override
    public void onSwipeLeft ()
    {
        moveLook(-1);
    }

    /**
     * Moves each part to its next (step 1) or previous (step -1) image and has the overlay draw the
     * new images.
     */
    private void moveLook (int step)
    {
        // Each part wraps within its own count: with eyesCount 3 and index 2, step 1 gives 0. step
        // divides by the count, so each count must be above zero when a swipe arrives.
        FacePartCache.eyesIndex = FacePartCache.step(FacePartCache.eyesIndex, FacePartCache.eyesCount, step);
        FacePartCache.noseIndex = FacePartCache.step(FacePartCache.noseIndex, FacePartCache.noseCount, step);
        FacePartCache.headIndex = FacePartCache.step(FacePartCache.headIndex, FacePartCache.headCount, step);
        FacePartCache.mouthIndex = FacePartCache.step(FacePartCache.mouthIndex, FacePartCache.mouthCount, step);
        // Until a face is found there is no graphic, so only the indices change.
        if (faceGraphic != null)
        {
            faceGraphic.loadEyes(FacePartCache.eyesIndex);
            faceGraphic.loadNose(FacePartCache.noseIndex);
            faceGraphic.loadHead(FacePartCache.headIndex);
            faceGraphic.loadMouth(FacePartCache.mouthIndex);
            // Redraws the overlay so the new images show without waiting for the next detection.
            overlay.postInvalidate();
        }
    }

    @Override
    public void onBitmapCaptured (Bitmap bitmap)
    {
        // The bitmap goes through the shared FacePartCache; EditorActivity reads it once its
        // window first has focus.
        FacePartCache.getInstance().previewBitmap = bitmap;
        startActivity(new Intent(this, EditorActivity.class));
    }

    /**
     * Returns the position of the first landmark of that type, or null when the detector found
     * none for this face; that null is passed on to FaceGraphic.update.
     */
    private static PointF landmark (Face face, int type)
    {
        for (Landmark landmark : face.getLandmarks())
        {
            if (landmark.getType() == type)
            {
                return landmark.getPosition();
            }
        }
        return null;
    }

    /**
     * Draws the look over one face: its graphic joins the overlay when the face is found, follows
     * each detection, and leaves when the face is lost.
     */
    private class FaceTracker extends Tracker<Face>
    {
        private FaceGraphic graphic;

        @Override
        public void onNewItem (int id, Face face)
        {
            // One graphic per tracked face, tagged with the detector's id for that face.
            graphic = new FaceGraphic(overlay);
            graphic.setFaceId(id);
            faceGraphic = graphic;
            overlay.add(graphic);
        }

        @Override
        public void onUpdate (Detector.Detections<Face> detections, Face face)
        {
            graphic.update(face, landmark(face, Landmark.LEFT_EYE), landmark(face, Landmark.RIGHT_EYE),
                    landmark(face, Landmark.NOSE_BASE), landmark(face, Landmark.LEFT_MOUTH),
                    landmark(face, Landmark.RIGHT_MOUTH));
        }

        @Override
        public void onDone ()
        {
            // Removes only this tracker's graphic; faceGraphic may still refer to it.
            overlay.remove(graphic);
        }
    }
}
