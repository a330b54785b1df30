package com.zallalin.aplication.template.ads.save;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves an image as a PNG file in the public Pictures folder and has the media scanner add it to
 * the gallery. Without WRITE_EXTERNAL_STORAGE it asks for it first, and saves once it is granted.
 * The activity hears how it went through SaveListener.
 */
public class ImageSaver
{
    /**
     * Told apart from CameraActivity's request code 1.
     */
    private static final int REQUEST_CODE = 2;

    private final Activity activity;
    private final SaveListener listener;
    /** The image waiting for the permission. */
    private Bitmap pending;

    public interface SaveListener
    {
        void onSaveStarted ();

        void onSaveFinished ();

        void onSaveFailed ();
    }

    public ImageSaver (Activity activity)
    {
        this.activity = activity;
        // The activity must implement SaveListener, or this cast throws ClassCastException.
        this.listener = (SaveListener) activity;
    }

    public void saveImage (Bitmap bitmap)
    {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
        {
            save(bitmap);
        }
        else
        {
            // Only one image waits; a second save before the answer replaces it.
            pending = bitmap;
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
        }
    }

    /**
     * Takes every permission result of the activity and acts only on its own request.
     */
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        // Clearing pending also makes a repeated result for this request do nothing.
        if (requestCode == REQUEST_CODE && pending != null)
        {
            Bitmap bitmap = pending;
            pending = null;
            // An empty result, as when the request is interrupted, counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                save(bitmap);
            }
            else
            {
                listener.onSaveFailed();
            }
        }
    }

    private void save (Bitmap bitmap)
    {
        listener.onSaveStarted();
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The time in the name keeps each save from overwriting the last.
        File file = new File(folder, "halloween_" + System.currentTimeMillis() + ".png");
        try
        {
            folder.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // compress returns false when it could not write, which is turned into the same
            // failure path; PNG ignores the quality value.
            boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            if (!written)
            {
                throw new IOException("Could not write " + file);
            }
        }
        catch (IOException e)
        {
            listener.onSaveFailed();
            return;
        }
        // Adds the file to the gallery; onSaveFinished does not wait for the scan.
        MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()},
                new String[]{"image/png"}, null);
        listener.onSaveFinished();
    }
}
