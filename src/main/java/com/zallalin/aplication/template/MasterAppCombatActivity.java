/*
 * Base activity that runs app setup when created, fires a one-time hook on its first window focus
 * change, and hands back presses to AdManager. It also tracks a single runtime permission request.
 * requestPermission stores the permission, request code, both messages and the listener in fields,
 * and the later callbacks read them. A result is acted on only when its code matches the stored
 * one. Each outcome calls onPermissionGranted or onPermissionDenied for subclasses, and then the
 * listener if one was given. requestPermission must run before any result arrives; until then the
 * code is 0 and the permission is null.
 */
package com.zallalin.aplication.template;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.prettyhalloweenmakeup.R;
import com.zallalin.aplication.template.ads.AdManager;
import com.zallalin.aplication.template.setup.AppInitializer;

public class MasterAppCombatActivity extends AppCompatActivity
{
    boolean started = false;
    /**
     * Set by requestPermission and may be null, so every grant or deny path checks it before
     * calling.
     */
    BaseActivity.PermissionCallback permissionListener;
    private String rationaleMessage;
    private String deniedMessage;
    /**
     * Code of the request being tracked. A permission or activity result with any other code is
     * ignored by the handlers below.
     */
    private int requestCode;
    private String permission;
    /**
     * Set in onCreate and cleared on the first focus change, so onFirstWindowFocus runs once for
     * each activity instance.
     */
    boolean initPending;

    @Override
    protected void onResume ()
    {
        super.onResume();
    }

    @Override
    protected void onPause ()
    {
        super.onPause();
    }

    @Override
    protected void onStop ()
    {
        super.onStop();
    }

    @Override

    public void onCreate (Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // Setup runs before initPending is set, so the focus hook always sees finished
        // initialization.
        initHelper();

        initPending = true;
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Only initPending is checked, not hasFocus, so the hook fires on the first focus change
        // of either kind.
        if (initPending)
        {
            onFirstWindowFocus();
            initPending = false;
        }
    }

    /**
     * Empty hook for subclasses that need work done once the window first has focus, for example
     * when views must already be laid out.
     */
    protected void onFirstWindowFocus ()
    {

    }

    protected void initHelper ()
    {
            // The application context is passed so the initializer does not hold this activity.
            AppInitializer initializer = new AppInitializer(getApplicationContext());
        try
        {
            initializer.initialize();
        }
        catch (Exception pE)
        {
            // Any exception from initialize is printed and swallowed, so onCreate continues and
            // the activity still opens.
            pE.printStackTrace();
        }
    }


    @Override
    public void onBackPressed ()
    {
        // super.onBackPressed is not called, so back does not finish the activity here; what
        // happens is left to AdManager's showExitAd.
        AdManager.getInstance(this).showExitAd();
    }

    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which Android delivers when the request is cancelled, falls
        // through and reports nothing.
        if (grantResults.length > 0)
        {
            // Only the first entry is read, since requestPermission always asks for exactly one
            // permission.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                if (requestCode == this.requestCode)
                {
                    onPermissionGranted(permission, this.requestCode);
                    if (permissionListener != null)
                    {
                        permissionListener.onGranted();
                    }
                }
            }
            else if (grantResults[0] == PackageManager.PERMISSION_DENIED)
            {
                if (requestCode == this.requestCode)
                {
                    // True when the user declined but can still be asked. False after a permanent
                    // denial, and then only the settings page can grant it.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.permission_denied));
                        builder.setMessage(rationaleMessage);
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick (DialogInterface pDialogInterface, int pI)
                            {
                                // Re-asks with the same permission and code, so the answer comes
                                // back through this method again.
                                ActivityCompat.requestPermissions(MasterAppCombatActivity.this, new
                                        String[]{permission},
                                        MasterAppCombatActivity.this.requestCode);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.
                                OnClickListener()
                        {
                            @Override
                            public void onClick (DialogInterface pDialogInterface, int pI)
                            {
                                // Declining the rationale dialog ends the request as denied.
                                onPermissionDenied(permission, MasterAppCombatActivity.this.requestCode);
                                if (permissionListener != null)
                                {
                                    permissionListener.onDenied();
                                }
                            }
                        });
                        builder.show();
                    }
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.permission_denied));
                        builder.setMessage(deniedMessage);
                        builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick (DialogInterface pDialogInterface, int pI)
                            {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                // Started with the tracked code so that onActivityResult
                                // recognises the return from settings.
                                startActivityForResult(intent, MasterAppCombatActivity.this.requestCode);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.
                                OnClickListener()
                        {
                            @Override
                            public void onClick (DialogInterface pDialogInterface, int pI)
                            {
                                onPermissionDenied(permission, MasterAppCombatActivity.this.requestCode);
                                if (permissionListener != null)
                                {
                                    permissionListener.onDenied();
                                }

                            }
                        });
                        builder.show();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult (final int requestCode, final int resultCode, final Intent data)
    {
        // Back from the settings page, the tracked permission is checked again; a grant made there
        // takes the same path as any other, and no grant the path of a declined dialog.
        if (requestCode == this.requestCode && ContextCompat.checkSelfPermission(MasterAppCombatActivity.this,
                permission) == PackageManager.PERMISSION_GRANTED)
        {
            onPermissionGranted(permission, requestCode);
            if (permissionListener != null)
            {
                permissionListener.onGranted();
            }
        }
        else if (requestCode == this.requestCode)
        {
            onPermissionDenied(permission, requestCode);
            if (permissionListener != null)
            {
                permissionListener.onDenied();
            }
        }
    }

    /**
     * Tracks one permission request, answered through onPermissionGranted or onPermissionDenied
     * and the listener: the granted path runs at once when the permission is already held,
     * otherwise the system is asked and onRequestPermissionsResult answers.
     */
    public void requestPermission (String permission, int requestCode, String rationaleMessage,
                                   String deniedMessage, BaseActivity.PermissionCallback listener)
    {
        // State is stored before the check so the asynchronous result callbacks can match and
        // answer this request.
        this.permission = permission;
        this.requestCode = requestCode;
        this.rationaleMessage = rationaleMessage;
        this.deniedMessage = deniedMessage;
        this.permissionListener = listener;
        if (ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED)
        {
            // When the permission is already held, no system prompt is shown and the granted path
            // runs synchronously.
            onPermissionGranted(permission, requestCode);
            if (listener != null)
            {
                listener.onGranted();
            }
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    /**
     * Empty hook called with the tracked permission and code before the listener's onGranted.
     */
    protected void onPermissionGranted (String permission, int requestCode)
    {

    }

    /**
     * Empty hook called before the listener's onDenied, whether the denial came from a dialog or
     * from the settings return.
     */
    protected void onPermissionDenied (String permission, int requestCode)
    {

    }
}
