/*
 * Exercises ShareActivity on a small red finished image left in FacePartCache.thumbnailBitmap.
 * Tests cover saving to the public Pictures folder behind the storage permission, while busy
 * blocks other clicks. They also cover sharing to an installed or missing app, the auto-scrolling
 * ad pager and its stop on destroy, finishing on back, and TestActivity's photo preview.
 */
package com.zallalin.aplication.template;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lsjwzh.widget.recyclerviewpager.LoopRecyclerViewPager;
import com.prettyhalloweenmakeup.R;
import com.zallalin.aplication.template.ads.FacePartCache;
import com.zallalin.aplication.template.ads.share.ShareHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest
{
    private ShareActivity activity;

    @Before
    public void setUp ()
    {
        Bitmap finished = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        finished.eraseColor(Color.RED);
        // The image must be in place before the activity is created.
        FacePartCache.getInstance().thumbnailBitmap = finished;
        activity = Robolectric.setupActivity(ShareActivity.class);
    }

    private void click (int id)
    {
        activity.findViewById(id).performClick();
    }

    private File[] savedImages ()
    {
        // listFiles returns null when the folder does not exist yet, so that case counts as zero
        // saved images.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * As in the camera tests, granting first keeps the permission check consistent with the result
     * passed to the callback.
     */
    private void answerStorageRequest (int result)
    {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (result == PERMISSION_GRANTED)
        {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void galleryButtonSavesTheImageForTheMediaScanner ()
    {
        // With storage already granted, the click saves at once: one file, handed to the media
        // scanner, a toast, the progress bar hidden and busy cleared.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.gallery);

        File[] saved = savedImages();
        assertEquals(1, saved.length);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
        assertEquals(activity.getString(R.string.imageSaved), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertFalse(activity.busy);
    }

    @Test
    public void saveAsksForStorageIgnoresClicksMeanwhileAndGoesOnWhenGranted ()
    {
        // Without storage, the click asks and sets busy. Tapping the image, which otherwise
        // finishes the screen, is then ignored. An answer to an unrelated request code leaves busy
        // set; only the storage answer saves the file and clears it.
        click(R.id.gallery);
        assertTrue(activity.busy);
        click(R.id.imageView);
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(12345, new String[]{Manifest.permission.CAMERA}, new int[]{PERMISSION_GRANTED});
        assertTrue(activity.busy);

        answerStorageRequest(PERMISSION_GRANTED);
        assertEquals(1, savedImages().length);
        assertFalse(activity.busy);
    }

    @Test
    public void refusedStorageSavesNothingAndClearsBusy ()
    {
        // A refusal writes no file but still clears busy, so the buttons work again.
        click(R.id.gallery);
        answerStorageRequest(PERMISSION_DENIED);
        assertEquals(0, savedImages().length);
        assertFalse(activity.busy);
    }

    @Test
    public void shareHandsTheImageAndMessageToTheInstalledApp ()
    {
        // Installing the package makes the app visible to the package manager. The send intent
        // must target it, carry the message followed by a store details link for the app's
        // package, and attach the image as a content URI.
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = ShareHelper.INSTAGRAM_PACKAGE;
        shadowOf(activity.getPackageManager()).installPackage(instagram);
        click(R.id.instagram);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(ShareHelper.INSTAGRAM_PACKAGE, share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.message)));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.prettyhalloweenmakeup"));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertFalse(activity.busy);
    }

    @Test
    public void shareToAMissingAppSaysSo ()
    {
        // No such package is installed, so no activity starts and a toast says so.
        click(R.id.twitter);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.appNotInstalled), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.busy);
    }

    @Test
    public void nativeAdsShowAndScrollOnUntilTouched ()
    {
        // Each page item is half the pager's width. Every nativeScrollTime of idle time advances
        // one position, wrapping by the item count; with 3 ads the positions run 1, 2, 0, then 1.
        // After a touch-down, three more periods leave the position unchanged.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nativeLayout).getVisibility());
        LoopRecyclerViewPager pager = (LoopRecyclerViewPager) activity.findViewById(R.id.native_view);
        int ads = activity.getResources().getInteger(R.integer.nativeNo);
        assertEquals(ads, pager.getAdapter().getItemCount());
        assertEquals(pager.getWidth() / 2, pager.getChildAt(0).getWidth());
        Duration scrollTime = Duration.ofMillis(activity.getResources().getInteger(R.integer.nativeScrollTime));

        for (int i = 1; i <= ads; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(scrollTime);
            assertEquals(i % ads, pager.getCurrentPosition());
        }
        shadowOf(Looper.getMainLooper()).idleFor(scrollTime);
        assertEquals(1, pager.getCurrentPosition());

        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(scrollTime.multipliedBy(3));
        assertEquals(1, pager.getCurrentPosition());
    }

    @Test
    public void nativeAdsStopScrollingWhenTheScreenIsDestroyed ()
    {
        // After destroy, no scroll task may remain queued on the handler.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().pause().stop().destroy().get();
        assertFalse(share.handler.hasCallbacks(share.scrollTask));
    }

    @Test
    public void backFinishesTheShareScreenAndEveryOther ()
    {
        // When not busy, tapping the image finishes the share screen; back on the camera screen
        // finishes it too.
        click(R.id.imageView);
        assertTrue(activity.isFinishing());

        CameraActivity camera = Robolectric.setupActivity(CameraActivity.class);
        camera.onBackPressed();
        assertTrue(camera.isFinishing());
    }

    @Test
    public void testScreenShowsThePhoto ()
    {
        // TestActivity must show the very bitmap instance left in previewBitmap.
        Bitmap photo = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        FacePartCache.getInstance().previewBitmap = photo;
        TestActivity test = Robolectric.setupActivity(TestActivity.class);
        ImageView preview = (ImageView) test.findViewById(R.id.imagePreview);
        assertSame(photo, ((BitmapDrawable) preview.getDrawable()).getBitmap());
    }
}
