/*
 * Exercises EditorActivity on a synthetic photo left in FacePartCache.previewBitmap. open() sets
 * the photo before creating the activity, delivers window focus by hand and draws the sticker area
 * once; every test goes through it before inspecting the stickers. Tests then check each part's
 * sticker bitmap colour, face choice, part buttons, one- and two-finger gestures with their
 * limits, and the done button's result. The static look indices are reset first so each test
 * starts on image 1 of every part.
 */
package com.zallalin.aplication.template;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.prettyhalloweenmakeup.R;
import com.zallalin.aplication.template.ads.FacePartCache;
import com.zallalin.aplication.template.customComponents.StickersArea;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorActivityTest
{
    private EditorActivity activity;
    private StickersArea stickers;

    @Before
    public void setUp ()
    {
        // Static indices persist across tests, so each starts on image 1 of every part.
        FacePartCache.eyesIndex = FacePartCache.noseIndex = FacePartCache.headIndex = FacePartCache.mouthIndex = 1;
        FacePartCache.cameraFacing = 1;
    }

    /** Opens the editor on a photo: dark, with a light face in the middle when face is true. */
    private void open (boolean face)
    {
        // A 600 by 800 dark photo. When face is true it has a light 300 by 400 block spanning x
        // 150 to 450 and y 200 to 600, centred on the photo, because clipRect confines the second
        // drawColor to that block.
        Bitmap photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(40, 30, 30));
        if (face)
        {
            canvas.clipRect(150, 200, 450, 600);
            canvas.drawColor(Color.rgb(230, 200, 180));
        }
        FacePartCache.getInstance().previewBitmap = photo;
        // previewBitmap must be set before the activity is created, since it is the photo the
        // editor opens on.
        activity = Robolectric.setupActivity(EditorActivity.class);
        activity.onWindowFocusChanged(true);
        stickers = (StickersArea) activity.findViewById(R.id.stickersArea);
        stickers.draw(new Canvas(Bitmap.createBitmap(stickers.getWidth(), stickers.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private StickersArea.StickerImage sticker (int type)
    {
        // Linear search returning the first sticker of the type, or null. From the part buttons
        // below: type 1 is eyes, 2 head, 3 nose and 4 mouth.
        for (StickersArea.StickerImage image : stickers.images)
        {
            if (image.type == type)
            {
                return image;
            }
        }
        return null;
    }

    /** The colour inside a part's shape: on the eye line, high on the head, at the centre, on the mouth-corner line. */
    private int shapeColour (int type)
    {
        // Rows are indexed by type minus 1 and hold x, y as fractions of the sticker bitmap. For a
        // 200 by 100 eyes bitmap the sample is taken at pixel (100, 52).
        float[][] inside = {{0.5f, 0.52f}, {0.5f, 0.25f}, {0.5f, 0.5f}, {0.5f, 0.205f}};
        Bitmap bitmap = sticker(type).bitmap;
        return bitmap.getPixel((int) (inside[type - 1][0] * bitmap.getWidth()), (int) (inside[type - 1][1] * bitmap.getHeight()));
    }

    /** A touch with a pointer at each x, y pair. */
    private void touch (int action, float... xy)
    {
        // Pairs are x, y per pointer, and an odd trailing value is ignored. Pointer ids run from
        // 0, and the remaining obtain arguments are zero times, zero state and precision 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        stickers.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * ACTION_POINTER_DOWN with pointer index 1 packed into the action's index bits: 5 plus 1
     * shifted left by 8, that is 0x105.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Test
    public void photoWithAFaceGetsEachPartOfTheLookAsASticker ()
    {
        open(true);
        // One sticker per part, each showing its first image, and no failure dialog.
        assertEquals(4, stickers.images.size());
        assertEquals(0xFF1E88E5, shapeColour(1));
        assertEquals(0xFF8E24AA, shapeColour(2));
        assertEquals(0xFFE53935, shapeColour(3));
        assertEquals(0xFF43A047, shapeColour(4));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void photoWithoutAFaceShowsTheMessage ()
    {
        open(false);
        // No face leaves the sticker list empty and shows the recognition-failed message.
        assertTrue(stickers.images.isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.recoqnitionFailed), shadowOf(dialog).getMessage());
    }

    @Test
    public void ofSeveralFacesTheOneNearestThePhotoCentreIsChosen () throws Exception
    {
        open(true);
        Field photo = StickersArea.class.getDeclaredField("faceBitmap");
        photo.setAccessible(true);
        Bitmap faceBitmap = (Bitmap) photo.get(stickers);
        float x = faceBitmap.getWidth() / 2f;
        float y = faceBitmap.getHeight() / 2f;
        SparseArray<Face> faces = new SparseArray<>();
        // Face 0, inserted first, is a 40 by 40 box in the bitmap's bottom-right corner; face 1 is
        // centred exactly. The choice must therefore go by distance to the centre, not by order in
        // the array.
        faces.put(0, new Face(new PointF(2 * x - 40, 2 * y - 40), 40, 40, Collections.<Landmark>emptyList()));
        faces.put(1, new Face(new PointF(x - 20, y - 20), 40, 40, Collections.<Landmark>emptyList()));
        Field field = StickersArea.class.getDeclaredField("faces");
        field.setAccessible(true);
        field.set(stickers, faces);
        Method centreFace = StickersArea.class.getDeclaredMethod("getCenterFace");
        centreFace.setAccessible(true);
        assertSame(faces.get(1), centreFace.invoke(stickers));
    }

    @Test
    public void partButtonsMoveTheirPartOnAndReplaceItsSticker ()
    {
        open(true);
        // Each row is a button id, the sticker type it drives, and the colour its second image
        // must show. Every click must replace that sticker rather than add one, keeping four.
        int[][] buttons = {{R.id.eyes, 1, 0xFF00ACC1}, {R.id.nose, 3, 0xFFFB8C00},
                {R.id.head, 2, 0xFF6D4C41}, {R.id.mouth, 4, 0xFFC0CA33}};
        for (int[] button : buttons)
        {
            activity.findViewById(button[0]).performClick();
            assertEquals(4, stickers.images.size());
            assertEquals(button[2], shapeColour(button[1]));
        }
        assertEquals(2, FacePartCache.eyesIndex);
        assertEquals(2, FacePartCache.noseIndex);
        assertEquals(2, FacePartCache.headIndex);
        assertEquals(2, FacePartCache.mouthIndex);

        // A third click wraps eyes from 2 to 0. The sticker stays in the list with no bitmap and
        // cannot be selected by touching its position. One more click returns to image 1 and its
        // first colour.
        activity.findViewById(R.id.eyes).performClick();
        assertEquals(0, FacePartCache.eyesIndex);
        assertNull(sticker(1).bitmap);
        touch(MotionEvent.ACTION_DOWN, sticker(1).prevX, sticker(1).prevY);
        assertNull(stickers.getSelectedImage());
        activity.findViewById(R.id.eyes).performClick();
        assertEquals(1, FacePartCache.eyesIndex);
        assertEquals(0xFF1E88E5, shapeColour(1));
    }

    @Test
    public void oneFingerSelectsTheTopmostStickerUnderItAndDragsIt ()
    {
        open(true);
        StickersArea.StickerImage head = sticker(2);
        float x = head.prevX;
        float y = head.prevY;

        // Selecting the head moves it to the end of the list, index 3. The move of 20 by 10 must
        // shift its position by exactly that amount.
        touch(MotionEvent.ACTION_DOWN, 150, 100);
        assertSame(head, stickers.images.get(3));
        touch(MotionEvent.ACTION_MOVE, 170, 110);
        touch(MotionEvent.ACTION_UP, 170, 110);
        assertEquals(x + 20, head.prevX, 0.01f);
        assertEquals(y + 10, head.prevY, 0.01f);
    }

    @Test
    public void twoFingersScaleByTheirSpreadAndTurnByTheirAngleInRadians ()
    {
        open(true);
        StickersArea.StickerImage head = sticker(2);
        float scale = (head.prevScaleX + head.prevScaleY) / 2;
        float rotation = head.prevRotation;

        // Two fingers 40 apart spread to 80 apart, doubling the scale with no turn. Turning the 80
        // px span from horizontal to vertical keeps the doubled scale and adds pi/2 to the
        // rotation.
        touch(MotionEvent.ACTION_DOWN, 130, 100);
        touch(SECOND_DOWN, 130, 100, 170, 100);
        touch(MotionEvent.ACTION_MOVE, 110, 100, 190, 100);
        assertEquals(scale * 2, head.prevScaleX, 0.001f);
        assertEquals(rotation, head.prevRotation, 0.001f);

        touch(MotionEvent.ACTION_MOVE, 150, 60, 150, 140);
        assertEquals(scale * 2, head.prevScaleX, 0.001f);
        assertEquals(rotation + Math.PI / 2, head.prevRotation, 0.001f);
    }

    @Test
    public void stepsPastTheMarginOrTheScaleBoundsAreRefused ()
    {
        open(true);
        StickersArea.StickerImage head = sticker(2);
        float x = head.prevX;
        float scale = head.prevScaleX;

        // A 1000 px drag is refused whole, so x stays put. A spread from 10 to 100 px, ten times
        // the scale, is refused as well.
        touch(MotionEvent.ACTION_DOWN, 150, 100);
        touch(MotionEvent.ACTION_MOVE, 1150, 100);
        assertEquals(x, head.prevX, 0.01f);

        touch(SECOND_DOWN, 150, 100, 160, 100);
        touch(MotionEvent.ACTION_MOVE, 100, 100, 200, 100);
        assertEquals(scale, head.prevScaleX, 0.001f);
    }

    @Test
    public void doneStoresTheEditedImageAndOpensTheShareScreen ()
    {
        open(true);
        // The result is as wide as the sticker area. The point 0.295 of the mouth bitmap's scaled
        // height above the mouth's centre is the same 0.5 minus 0.295 = 0.205 spot that
        // shapeColour samples, so it must keep the mouth colour.
        activity.findViewById(R.id.done).performClick();
        Bitmap result = FacePartCache.getInstance().thumbnailBitmap;
        assertEquals(stickers.getWidth(), result.getWidth());
        StickersArea.StickerImage mouth = sticker(4);
        float cornersY = mouth.prevY - 0.295f * mouth.bitmap.getHeight() * mouth.prevScaleY;
        assertEquals(0xFF43A047, result.getPixel((int) mouth.prevX, (int) cornersY));
        assertEquals(ShareActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
