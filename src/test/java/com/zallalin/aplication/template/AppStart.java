package com.zallalin.aplication.template;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host, not a test: Robolectric opens the application and the launcher
 * screen as a user would, and what the screen shows is saved as target/screen.png. The README's
 * start command runs it; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start () throws Exception
    {
        // setupActivity runs create, start and resume, so the decor view is laid out and has a
        // size before it is drawn.
        View screen = Robolectric.setupActivity(CameraActivity.class).getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The relative path resolves against the directory the test runs in.
        File file = new File("target/screen.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect.
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("The camera screen is saved as " + file);
    }
}
