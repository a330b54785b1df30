package com.zallalin.aplication.template.setup;

import android.content.Context;

import com.zallalin.aplication.template.settings.SettingsParser;

/**
 * The set-up each screen runs when it is created: loads settings.xml into FacePartCache.
 */
public class AppInitializer
{
    private final Context context;

    public AppInitializer (Context context)
    {
        this.context = context;
    }

    /**
     * Exceptions from reading or parsing settings.xml reach the caller; nothing here catches them.
     */
    public void initialize () throws Exception
    {
        new SettingsParser(context).loadSettings();
    }
}
