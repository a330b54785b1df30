/*
 * Holds one set of share data in a single instance, set by setShareData and cleared by reset.
 * shareTo first checks that the target app is installed, then writes the bitmap to
 * cache/shared/share.png, exposes it through a FileProvider content uri, and sends an ACTION_SEND
 * aimed only at that app. Each outcome reaches the activity through its
 * ShareListener.onShareResult, with a message string.
 */
package com.zallalin.aplication.template.ads.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.prettyhalloweenmakeup.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Hands an image with a message and a link to one sharing app, and tells the activity how it went.
 */
public class ShareHelper
{
    /**
     * Package names of the target apps that callers pass to shareTo.
     */
    public static final String INSTAGRAM_PACKAGE = "com.instagram.android";
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    public static final String TWITTER_PACKAGE = "com.twitter.android";

    private static ShareHelper instance;

    private Activity activity;
    private Bitmap bitmap;
    private String link;
    private String message;
    private String title;

    public interface ShareListener
    {
        void onShareResult (boolean state, String message);
    }

    public static ShareHelper getInstance ()
    {
        if (instance == null)
        {
            instance = new ShareHelper();
        }
        return instance;
    }

    /**
     * Clears all five fields; shareTo uses activity and bitmap, so it needs setShareData to run
     * again first.
     */
    public void reset ()
    {
        setShareData(null, null, null, null, null);
    }

    /**
     * activity must be a ShareListener. The link is completed with this app's package name.
     */
    public void setShareData (Activity activity, Bitmap bitmap, String link, String message, String title)
    {
        this.activity = activity;
        this.bitmap = bitmap;
        this.link = link;
        this.message = message;
        this.title = title;
    }

    public void shareTo (String packageName)
    {
        ShareListener listener = (ShareListener) activity;
        try
        {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // is how a missing app is detected.
            activity.getPackageManager().getPackageInfo(packageName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            listener.onShareResult(false, activity.getString(R.string.appNotInstalled));
            return;
        }
        try
        {
            File folder = new File(activity.getCacheDir(), "shared");
            folder.mkdirs();
            // The same name is used on each share, so each one overwrites the last file.
            File file = new File(folder, "share.png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // The authority must match that of a FileProvider the app declares.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            // Restricting the intent to one package sends it straight to that app, with no
            // chooser.
            intent.setPackage(packageName);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, message + " " + link + activity.getPackageName());
            // Lets the receiving app read the content uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            // Success is reported once the app is started, not once the post is made.
            listener.onShareResult(true, activity.getString(R.string.shareStarted));
        }
        catch (IOException e)
        {
            // Reports a failure to write the file, passing on its exception message.
            listener.onShareResult(false, e.getMessage());
        }
    }
}
