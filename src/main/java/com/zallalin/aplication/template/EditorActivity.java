/*
 * Wires the four part buttons and done to one click handler. The sticker area is sized and given
 * the photo in onFirstWindowFocus, because only after layout does the view report a real size. A
 * part button steps that part's shared index forward, wrapping as on the camera screen, so the
 * choice carries across both screens. Done renders the area into a bitmap stored as
 * FacePartCache.thumbnailBitmap and opens ShareActivity.
 */
package com.zallalin.aplication.template;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import com.prettyhalloweenmakeup.R;
import com.zallalin.aplication.template.ads.FacePartCache;
import com.zallalin.aplication.template.customComponents.StickersArea;

/**
 * The editor: the photo with the look's parts as stickers, which the user moves, scales and turns;
 * a button for each part changes its image, and done hands the result to the share screen.
 */
public class EditorActivity extends BaseActivity implements View.OnClickListener
{
    private StickersArea stickersArea;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        stickersArea = (StickersArea) findViewById(R.id.stickersArea);
        for (int id : new int[]{R.id.eyes, R.id.nose, R.id.head, R.id.mouth, R.id.done})
        {
            findViewById(id).setOnClickListener(this);
        }
    }

    /**
     * Before layout getWidth and getHeight return 0, so the area's size is read only once the
     * window has focus.
     */
    @Override
    protected void onFirstWindowFocus ()
    {
        stickersArea.setEditorActivity(this);
        stickersArea.setWidth(stickersArea.getWidth());
        stickersArea.setHeight(stickersArea.getHeight());
        stickersArea.setBitmap(FacePartCache.getInstance().previewBitmap);
    }

    @Override
    public void onClick (View v)
    {
        switch (v.getId())
        {
            case R.id.eyes:
                // The same wrap as a camera swipe: with eyesCount 3, index 2 moves on to 0.
                FacePartCache.eyesIndex = FacePartCache.step(FacePartCache.eyesIndex, FacePartCache.eyesCount, 1);
                stickersArea.updateEyes(FacePartCache.eyesIndex);
                break;
            case R.id.nose:
                FacePartCache.noseIndex = FacePartCache.step(FacePartCache.noseIndex, FacePartCache.noseCount, 1);
                stickersArea.updateNose(FacePartCache.noseIndex);
                break;
            case R.id.head:
                FacePartCache.headIndex = FacePartCache.step(FacePartCache.headIndex, FacePartCache.headCount, 1);
                stickersArea.updateHead(FacePartCache.headIndex);
                break;
            case R.id.mouth:
                FacePartCache.mouthIndex = FacePartCache.step(FacePartCache.mouthIndex, FacePartCache.mouthCount, 1);
                stickersArea.updateLips(FacePartCache.mouthIndex);
                break;
            case R.id.done:
                // The bitmap matches the view's size and ARGB_8888 keeps transparency; draw
                // renders the photo and its stickers into it.
                Bitmap result = Bitmap.createBitmap(stickersArea.getWidth(), stickersArea.getHeight(),
                        Bitmap.Config.ARGB_8888);
                stickersArea.draw(new Canvas(result));
                FacePartCache.getInstance().thumbnailBitmap = result;
                startActivity(new Intent(this, ShareActivity.class));
                break;
        }
    }
}
