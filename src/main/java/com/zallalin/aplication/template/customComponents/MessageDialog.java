/*
 * Builds an AlertDialog with the message and an OK button whose null listener simply closes it.
 */
package com.zallalin.aplication.template.customComponents;

import android.app.Activity;
import android.app.AlertDialog;

import com.prettyhalloweenmakeup.R;

/**
 * A message with a button that closes it.
 */
public class MessageDialog
{
    private final AlertDialog.Builder builder;

    public MessageDialog (Activity activity, String message)
    {
        builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null);
    }

    public void show ()
    {
        // Each call creates and shows a new dialog from the same builder.
        builder.show();
    }
}
