/*
 * Debug-style screen that shows FacePartCache's previewBitmap in the layout's preview view.
 */
package com.zallalin.aplication.template;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.prettyhalloweenmakeup.R;
import com.zallalin.aplication.template.ads.FacePartCache;

public class TestActivity extends Activity
{
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        ImageView preview = (ImageView) findViewById(R.id.imagePreview);
        // The lookup may return null if the layout has no such view, and the check keeps onCreate
        // from failing then.
        if (preview != null)
        {
            preview.setImageBitmap(FacePartCache.getInstance().previewBitmap);
        }
    }
}
