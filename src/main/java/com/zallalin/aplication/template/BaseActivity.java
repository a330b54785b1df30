package com.zallalin.aplication.template;

/**
 * Base of the app's screens, with the callback that MasterAppCombatActivity's tracked permission
 * request answers.
 */
public class BaseActivity extends MasterAppCombatActivity
{
    /**
     * What a tracked permission request reports back: granted or denied.
     */
    public interface PermissionCallback
    {
        void onGranted ();

        void onDenied ();
    }
}
