/*
 * Drives CameraActivity under Robolectric with two fake cameras: it answers the camera permission
 * request and fires the surface callbacks by hand. It then pushes synthetic NV21 frames into the
 * preview callback and reads the drawn overlay pixels back. Helpers must run in order: a
 * permission answer, then createSurface, and only then camera(), frame() and feed(), which need an
 * open camera. Each test starts from a reset of the static FacePartCache look indices and camera
 * facing, since other tests change them.
 */
package com.zallalin.aplication.template;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.vision.face.Face;
import com.prettyhalloweenmakeup.R;
import com.zallalin.aplication.template.ads.FacePartCache;
import com.zallalin.aplication.template.camera.FaceGraphic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest
{
    /**
     * Exact ARGB values compared pixel for pixel against the rendered overlay, for eyes image 1,
     * eyes image 2 and head image 1 (setUp selects index 1 of each part).
     */
    private static final int EYES_1 = 0xFF1E88E5;
    private static final int EYES_2 = 0xFF00ACC1;
    private static final int HEAD_1 = 0xFF8E24AA;

    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;

    @Before
    public void setUp ()
    {
        // The indices and facing are static, so swipes and switch clicks in one test would
        // otherwise carry into the next; every test starts on image 1 of each part and the front
        // camera.
        FacePartCache.eyesIndex = FacePartCache.noseIndex = FacePartCache.headIndex = FacePartCache.mouthIndex = 1;
        FacePartCache.cameraFacing = 1;
        // Registers camera id 0 as back-facing and id 1 as front-facing, matching the CameraInfo
        // facing constants, so the activity can find either camera by facing.
        for (int facing = 0; facing < 2; facing++)
        {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // setup() takes the activity through create, start and resume, which is where it asks for
        // the camera permission that answerCameraRequest later answers.
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
    }

    private ShadowActivity.PermissionsRequest answerCameraRequest (int result)
    {
        // Granting in the application shadow before calling back keeps checkSelfPermission
        // consistent with the result passed in. The request is returned so a caller can check that
        // a later request is a new one.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        if (result == PERMISSION_GRANTED)
        {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        return request;
    }

    private void createSurface ()
    {
        // The preview container's first child is the SurfaceView. Robolectric never creates a real
        // surface, so each registered callback's surfaceCreated is called directly. Iterating over
        // a copy keeps a callback that adds or removes callbacks from disturbing the loop.
        SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
        {
            callback.surfaceCreated(holder);
        }
    }

    private Camera camera ()
    {
        // Both fields are private and read by reflection. The result is null while no camera
        // source exists, for example before permission is granted.
        Object cameraSource = ReflectionHelpers.getField(activity, "cameraSource");
        return cameraSource == null ? null : (Camera) ReflectionHelpers.getField(cameraSource, "camera");
    }

    /** An NV21 frame: brightness 30, with brightness 220 inside the given proportions of it. */
    private byte[] frame (float left, float top, float right, float bottom)
    {
        // NV21 holds a full-size luminance plane followed by an interleaved chroma plane of half
        // that size, so the array is width times height times 3/2. A 640 by 480 preview, for
        // example, needs 460800 bytes. Filling with 128 makes chroma neutral; the loop then
        // overwrites only the luminance plane. Bounds are half-open, so frame(0, 0, 0, 0) has no
        // bright pixel at all.
        Camera.Size size = camera().getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++)
        {
            for (int x = 0; x < size.width; x++)
            {
                boolean inside = x >= left * size.width && x < right * size.width
                        && y >= top * size.height && y < bottom * size.height;
                frame[y * size.width + x] = (byte) (inside ? 220 : 30);
            }
        }
        return frame;
    }

    private void feed (byte[] frame)
    {
        // The assertions right after each feed rely on the frame's effect being visible in the
        // overlay once this returns.
        shadowOf(camera()).invokePreviewCallback(frame);
    }

    private boolean overlayShows (int color)
    {
        // Searches every row of the overlay.
        return overlayShows(color, 0, Integer.MAX_VALUE);
    }

    /** Whether the drawn overlay has the colour in a row from fromY up to toY. */
    private boolean overlayShows (int color, int fromY, int toY)
    {
        // Renders the overlay into a fresh bitmap and scans the flat pixel array. Index i lies in
        // row i divided by the bitmap width, which is tested against the half-open row range.
        View overlay = activity.findViewById(R.id.faceOverlay);
        Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        for (int i = 0; i < pixels.length; i++)
        {
            if (pixels[i] == color && i / drawn.getWidth() >= fromY && i / drawn.getWidth() < toY)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A down at fromX and an up at toX 10 ms later, both at y 100, with no move events between
     * them.
     */
    private void swipe (float fromX, float toX)
    {
        View overlay = activity.findViewById(R.id.faceOverlay);
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    /**
     * A bright block over the middle 40 percent of the width and 60 percent of the height is taken
     * as a face. An all-dark frame must remove the mask. Pausing releases the camera and resuming
     * opens a new one, so camera() is read again before the final release check.
     */
    @Test
    public void liveMaskFollowsTheFaceAndLeavesWithIt ()
    {
        answerCameraRequest(PERMISSION_GRANTED);
        createSurface();
        assertTrue(shadowOf(camera()).isPreviewing());

        feed(frame(0.3f, 0.2f, 0.7f, 0.8f));
        assertTrue(overlayShows(EYES_1));

        feed(frame(0, 0, 0, 0));
        assertFalse(overlayShows(EYES_1));

        Camera camera = camera();
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        camera = camera();
        assertTrue(shadowOf(camera).isPreviewing());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    /**
     * All counts are 3, so indices wrap within 0 to 2 and all four parts move together. Right to
     * left over 80 percent of the width steps forward, 1 to 2 to 0. Left to right steps back, 0 to
     * 2 to 1. A 20 percent swipe changes nothing. At index 0 neither eyes colour is drawn.
     */
    @Test
    public void swipeMovesTheLookOnAndBackWrappingWithinEachCount ()
    {
        answerCameraRequest(PERMISSION_GRANTED);
        createSurface();
        feed(frame(0.3f, 0.2f, 0.7f, 0.8f));
        float width = activity.findViewById(R.id.faceOverlay).getWidth();

        swipe(width * 0.2f, width * 0.4f);
        assertEquals(1, FacePartCache.eyesIndex);

        swipe(width * 0.9f, width * 0.1f);
        assertEquals(2, FacePartCache.eyesIndex);
        assertEquals(2, FacePartCache.mouthIndex);
        assertTrue(overlayShows(EYES_2));

        swipe(width * 0.9f, width * 0.1f);
        assertEquals(0, FacePartCache.eyesIndex);
        assertEquals(0, FacePartCache.noseIndex);
        assertFalse(overlayShows(EYES_1) || overlayShows(EYES_2));

        swipe(width * 0.1f, width * 0.9f);
        swipe(width * 0.1f, width * 0.9f);
        assertEquals(1, FacePartCache.eyesIndex);
        assertEquals(1, FacePartCache.headIndex);
        assertTrue(overlayShows(EYES_1));
    }

    /**
     * setUp chose facing 1, so camera 1 opens first. Each click flips the facing, releases the old
     * camera and starts previewing the other. On the back camera the head colour must appear only
     * in rows above the face's centre, after translating the face's centre y into overlay
     * coordinates.
     */
    @Test
    public void switchButtonTurnsTheFacingAndRestartsTheCamera ()
    {
        answerCameraRequest(PERMISSION_GRANTED);
        createSurface();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera front = camera();

        activity.findViewById(R.id.switchCamera).performClick();
        assertEquals(0, FacePartCache.cameraFacing);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isReleased());
        assertTrue(shadowOf(camera()).isPreviewing());

        feed(frame(0.3f, 0.2f, 0.7f, 0.8f));
        FaceGraphic graphic = ReflectionHelpers.getField(activity, "faceGraphic");
        Face face = graphic.face;
        int centreY = (int) graphic.translateY(face.getPosition().y + face.getHeight() / 2);
        assertTrue(overlayShows(HEAD_1, 0, centreY));
        assertFalse(overlayShows(HEAD_1, centreY, Integer.MAX_VALUE));

        activity.findViewById(R.id.switchCamera).performClick();
        assertEquals(1, FacePartCache.cameraFacing);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    /**
     * The bright spot sits in the top-left quarter of the landscape frame. The capture is
     * portrait, with the spot near the bottom-right on the front camera and near the top-right on
     * the back camera. The second frame is fed after switching so it reaches the newly opened
     * camera.
     */
    @Test
    public void pictureIsTurnedUprightMirroredForTheFrontCameraAndOpensTheEditor ()
    {
        answerCameraRequest(PERMISSION_GRANTED);
        createSurface();
        byte[] topLeftSpot = frame(0, 0, 0.25f, 0.25f);
        feed(topLeftSpot);
        activity.findViewById(R.id.capture).performClick();

        Bitmap picture = FacePartCache.getInstance().previewBitmap;
        assertTrue(picture.getWidth() < picture.getHeight());
        assertTrue(brightAt(picture, 0.9f, 0.9f));
        assertFalse(brightAt(picture, 0.1f, 0.1f));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());

        activity.findViewById(R.id.switchCamera).performClick();
        feed(topLeftSpot);
        activity.findViewById(R.id.capture).performClick();
        picture = FacePartCache.getInstance().previewBitmap;
        assertTrue(brightAt(picture, 0.9f, 0.1f));
        assertFalse(brightAt(picture, 0.1f, 0.9f));
    }

    /**
     * The lowest byte is the blue channel, which for these grey frames follows brightness: 220
     * passes the 128 threshold and 30 does not.
     */
    private static boolean brightAt (Bitmap bitmap, float x, float y)
    {
        int pixel = bitmap.getPixel((int) (x * bitmap.getWidth()), (int) (y * bitmap.getHeight()));
        return (pixel & 0xFF) > 128;
    }

    /**
     * setUp's activity has already asked, so the grant is made first and a fresh activity is
     * created. That activity must make no request and start the preview once its surface exists.
     */
    @Test
    public void cameraHeldAlreadyStartsWithoutAsking ()
    {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.setupActivity(CameraActivity.class);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        createSurface();
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    /**
     * With the rationale flag set, a refusal shows the rationale dialog. Its positive button posts
     * work that runs only when the main looper is idled, and it yields a request different from
     * the first. The camera stays unopened until that request is answered.
     */
    @Test
    public void refusalWithRationaleOffersToAskAgain ()
    {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ShadowActivity.PermissionsRequest first = answerCameraRequest(PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.camera_rationale), shadowOf(dialog).getMessage());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).getLastRequestedPermission() != first);
        assertNull(camera());
    }

    /**
     * Without a rationale, a refusal shows the denied dialog, whose button opens the app's details
     * settings for a result. The returned result code 0 is RESULT_CANCELED, so the camera must
     * start from the permission granted meanwhile, not from the result code.
     */
    @Test
    public void grantMadeInTheSettingsPageStartsTheCamera ()
    {
        answerCameraRequest(PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.camera_denied), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity).receiveResult(settings, 0, null);
        createSurface();
        assertTrue(shadowOf(camera()).isPreviewing());
    }
}
