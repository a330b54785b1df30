/*
 * Checks application start-up under Robolectric. It covers screen measurement, image-loader
 * set-up, part counts, settings loading on screen creation, the SAX settings parser, and
 * BitmapSampler's down-sampling. FacePartCache is a singleton shared across tests.
 */
package com.zallalin.aplication.template;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.prettyhalloweenmakeup.R;
import com.zallalin.aplication.template.ads.BitmapSampler;
import com.zallalin.aplication.template.ads.FacePartCache;
import com.zallalin.aplication.template.settings.SettingsParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.xml.sax.helpers.AttributesImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartupTest
{
    @Test
    public void applicationStartMeasuresTheScreenSetsUpTheLoaderAndCountsTheParts ()
    {
        assertTrue(RuntimeEnvironment.getApplication() instanceof UIApplication);
        // Robolectric's default device is 320 dp wide at density 1, hence a width of 320 and a
        // scale of 1. The diagonal is width and height, each divided by 160, combined by hypot.
        assertEquals(320, UIApplication.screenWidth, 0);
        assertEquals(1.0f, UIApplication.scale, 0);
        assertEquals(Math.hypot(320 / 160.0, UIApplication.screenHeight / 160.0), UIApplication.screenDiagonal, 0.01);
        assertTrue(ImageLoader.getInstance().isInited());
        // Two images of each part ship, and each count is one more.
        assertEquals(3, FacePartCache.eyesCount);
        assertEquals(3, FacePartCache.noseCount);
        assertEquals(3, FacePartCache.headCount);
        assertEquals(3, FacePartCache.mouthCount);
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void tabletScreensDoubleTheScale ()
    {
        // These qualifiers describe an 800 by 1280 dp device, for which the scale must double from
        // the default 1 to 2.
        assertEquals(2.0f, UIApplication.scale, 0);
    }

    @Test
    public void creatingAScreenLoadsTheSettings ()
    {
        // Clearing the key first proves the values read below were stored while this screen was
        // created, not left by an earlier test.
        FacePartCache.getInstance().putValue("nativeAdId", null);
        Robolectric.setupActivity(CameraActivity.class);
        assertEquals("native_placement", FacePartCache.getInstance().getValue("nativeAdId"));
        assertEquals("interstitial_placement", FacePartCache.getInstance().getValue("interstitialAdId"));
        // The root element's name must never become a key.
        assertNull(FacePartCache.getInstance().getValue("settings"));
    }

    @Test
    public void parserStoresEachElementsTextUnderItsNameAndSkipsTheRoot ()
    {
        SettingsParser parser = new SettingsParser(RuntimeEnvironment.getApplication());
        // SAX events are fed by hand in document order: whitespace inside the root, then three
        // characters inside a child. Only the child's text may be stored.
        parser.startElement("", "settings", "settings", new AttributesImpl());
        parser.characters("\n  ".toCharArray(), 0, 3);
        parser.startElement("", "placement", "placement", new AttributesImpl());
        parser.characters("abc".toCharArray(), 0, 3);
        parser.endElement("", "placement", "placement");
        parser.characters("\n".toCharArray(), 0, 1);
        parser.endElement("", "settings", "settings");
        assertEquals("abc", FacePartCache.getInstance().getValue("placement"));
        assertNull(FacePartCache.getInstance().getValue("settings"));
    }

    @Test
    public void partImagesAreSampledDownUntilTheyFitAndMissingOnesAreNull ()
    {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // The asserted sizes show eyes_1 decodes at 400 by 160 and is divided by a power of two
        // only while both sides stay at least the request. A 500 by 500 request keeps it whole. A
        // 50 by 50 request halves it to 200 by 80, because a quarter would be only 40 high. A 100
        // by 40 request quarters it to exactly 100 by 40.
        Bitmap full = BitmapSampler.decodeSampledResource(resources, R.drawable.eyes_1, 500, 500);
        assertEquals(400, full.getWidth());
        Bitmap half = BitmapSampler.decodeSampledResource(resources, R.drawable.eyes_1, 50, 50);
        assertEquals(200, half.getWidth());
        assertEquals(80, half.getHeight());
        Bitmap quarter = BitmapSampler.decodeSampledResource(resources, R.drawable.eyes_1, 100, 40);
        assertEquals(100, quarter.getWidth());
        // Resource id 0 names no drawable, so the result is null rather than an exception.
        assertNull(BitmapSampler.decodeSampledResource(resources, 0, 500, 500));
    }
}
