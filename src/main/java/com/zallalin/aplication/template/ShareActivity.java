/*
 * Share screen that shows the cached thumbnail and lets the user save it with ImageSaver or send
 * it to Instagram, Facebook or Twitter through ShareHelper. The busy flag lets only one save or
 * share run at a time. It is cleared by the save and share callbacks. Native ads are requested in
 * onCreate. When they arrive, onNativeAdsLoaded builds a looping horizontal pager. The pager
 * auto-scrolls on a Handler until the user touches it or the activity is destroyed.
 */
package com.zallalin.aplication.template;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.ads.NativeAd;
import com.lsjwzh.widget.recyclerviewpager.LoopRecyclerViewPager;
import com.prettyhalloweenmakeup.R;
import com.zallalin.aplication.template.ads.AdManager;
import com.zallalin.aplication.template.ads.FacePartCache;
import com.zallalin.aplication.template.ads.save.ImageSaver;
import com.zallalin.aplication.template.ads.share.ShareHelper;
import com.zallalin.aplication.template.customComponents.NativeAdAdapter;

import java.util.ArrayList;

public class ShareActivity extends BaseActivity implements View.OnClickListener,
                                                        AdManager.NativeAdCallback,
                                                        ImageSaver.SaveListener ,
                                                        ShareHelper.ShareListener {

    private ImageView backButton;
    private ImageView previewImage;
    private ImageView galleryButton;
    private ImageView instagramButton;
    private ImageView facebookButton;
    private ImageView twitterButton;
    private ProgressBar progressBar;
    /**
     * The last saver created, kept so that permission results reaching the activity can be
     * forwarded to it.
     */
    ImageSaver sharer;
    /**
     * True while a save or share is in progress. onSaveFinished, onSaveFailed and onShareResult
     * clear it, and taps made while it is set are ignored.
     */
    boolean busy=false;


    private void bindViews ()
    {
        backButton = (ImageView) findViewById(R.id.imageView);
        previewImage = (ImageView) findViewById(R.id.imagePreview);
        galleryButton = (ImageView) findViewById(R.id.gallery);
        instagramButton = (ImageView) findViewById(R.id.instagram);
        facebookButton = (ImageView) findViewById(R.id.facebook);
        twitterButton = (ImageView) findViewById(R.id.twitter);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        bindViews();
        // The thumbnail is read from the shared FacePartCache, so it must be filled before this
        // screen opens.
        previewImage.setImageBitmap(FacePartCache.getInstance().thumbnailBitmap);
        bindClickListeners();
        // The ad count comes from a resource. Results come back through onNativeAdsLoaded.
        AdManager.getInstance(this).loadNativeAds(getResources().getInteger(R.integer.nativeNo),this);

    }

    private void bindClickListeners ()
    {
        galleryButton.setOnClickListener(this);
        instagramButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    protected void onStop ()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy ()
    {
        // Handler is null when auto-scroll never started or a touch stopped it. Otherwise the
        // pending scroll task is removed so it cannot run after destruction.
        if (handler != null)
        {
            handler.removeCallbacks(scrollTask);
        }
        super.onDestroy();
    }

    @Override
    public void onResume ()
    {
        // Share state is reset before the base resume runs, so each visit starts from a clean
        // ShareHelper.
        ShareHelper.getInstance().reset();
        super.onResume();
        AdManager.getInstance(this).showActionAd(AdManager.TYPE_ACTION);
    }


    @Override
    public void onClick (View v)
    {
        if (!busy)
        {
            busy=true;
            switch (v.getId())
            {
                case R.id.imageView:
                    // Back produces no save or share callback, so busy is cleared here or every
                    // later tap would be ignored.
                    busy=false;
                    this.onBackPressed();
                    break;
                case R.id.gallery:
                     // A new saver is made for each tap. Its result arrives through onSaveStarted,
                     // onSaveFinished or onSaveFailed.
                     sharer = new ImageSaver(this);
                    sharer.saveImage(FacePartCache.getInstance().thumbnailBitmap);
                    break;
                case R.id.instagram:
                    // Each share button sets the same data, a link prefix plus the message and
                    // title strings, and differs only in the target package passed to shareTo.
                    ShareHelper.getInstance().setShareData(this, FacePartCache.getInstance().thumbnailBitmap,
                            "https://play.google.com/store/apps/details?id=", getString(R.string
                                    .message), getString(R.string.title));
                    ShareHelper.getInstance().shareTo(ShareHelper.INSTAGRAM_PACKAGE);
                    break;
                case R.id.facebook:
                    ShareHelper.getInstance().setShareData(this, FacePartCache.getInstance().thumbnailBitmap,
                            "https://play.google.com/store/apps/details?id=", getString(R.string
                                    .message), getString(R.string.title));
                    ShareHelper.getInstance().shareTo(ShareHelper.FACEBOOK_PACKAGE);
                    break;
                case R.id.twitter:
                    ShareHelper.getInstance().setShareData(this, FacePartCache.getInstance().thumbnailBitmap,
                            "https://play.google.com/store/apps/details?id=", getString(R.string
                                    .message), getString(R.string.title));
                    ShareHelper.getInstance().shareTo(ShareHelper.TWITTER_PACKAGE);
                    break;
            }
        }
    }



    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (sharer != null)
        {
            // Forwards every permission result to the most recent saver, if one exists.
            sharer.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveStarted ()
    {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }


    @Override
    public void onSaveFinished ()
    {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        Toast.makeText(this, getString(R.string.imageSaved), Toast.LENGTH_SHORT).show();
        AdManager.getInstance(this).showActionAd("onSave");
        busy=false;
    }

    @Override
    public void onSaveFailed ()
    {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        busy=false;
    }

    @Override
    public void onShareResult (boolean state, String message)
    {
           busy=false;
        // A toast appears only on failure, but busy is cleared either way.
        if (!state)
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        AdManager.getInstance(this).showActionAd("onShare");
    }

    public static int dpToPx (int dp)
    {
        // Multiplies by the system display density and truncates. For example, 82 dp at density
        // 2.0 gives 164 px, and at 1.5 gives 123 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    private void setupNativeAdPager ()
    {
        pager = (LoopRecyclerViewPager) findViewById(R.id.native_view);
        nativeAds = AdManager.getInstance(this).getNativeAds();
        // Full setup happens only the first time, when the pager has no adapter yet. Later ad
        // loads only swap in a new adapter built from the current ad list.
        if (pager != null && pager.getAdapter() == null)
        {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                    LinearLayoutManager.HORIZONTAL, false);
            pager.setTriggerOffset(0.10f);
            pager.setFlingFactor(0.1f);
            pager.setLayoutManager(layoutManager);
            pager.setAdapter(new NativeAdAdapter(this, nativeAds,2));
            pager.setSinglePageFling(false);
            pager.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch (View v, MotionEvent event)
                {
                    // Any touch cancels auto-scroll. Nulling handler also lets a later
                    // scheduleAutoScroll call start a fresh one.
                    if (handler != null)
                    {
                        handler.removeCallbacks(scrollTask);
                    }
                    handler = null;
                    // Returning false leaves the touch to the pager, so manual swiping still
                    // works.
                    return false;
                }
            });
            findViewById(R.id.nativeLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.nativeLayout).setAlpha(1.0f);
            ((RelativeLayout.LayoutParams) findViewById(R.id.nativeLayout).getLayoutParams())
                    .height = dpToPx(82);
            Animation bottomUp = AnimationUtils.loadAnimation(this,
                    R.anim.slide_up);
            findViewById(R.id.buttonslayout).startAnimation(bottomUp);
            findViewById(R.id.nativeLayout).startAnimation(bottomUp);
        }
        else
        {
            pager.setAdapter(new NativeAdAdapter(this, nativeAds,2));
        }
        // Called on every ad load, but the null check in scheduleAutoScroll means it starts a loop
        // only when none is running.
        scheduleAutoScroll(getResources().getInteger
                (R.integer.nativeScrollTime));
    }

    LoopRecyclerViewPager pager;
    Runnable scrollTask;

    public void scheduleAutoScroll (final long delay)
    {
        // A running loop is left alone, so repeated calls never stack several scroll tasks.
        if (handler == null)
        {
            scrollTask = new Runnable()
            {
                @Override
                public void run ()
                {
                    // With 3 items at position 2, the pager jumps to 0 without animation. At
                    // position 0 or 1, it smooth-scrolls to 1 or 2, since (pos + 1) % 3 never
                    // wraps here.
                    if (pager.getCurrentPosition() == pager.getAdapter().getItemCount() - 1)
                    {
                        // last position, switch to first position by SmoothScroll = false
                        pager.scrollToPosition(0);
                    }
                    else
                    {
                        // move to next position
                        pager.smoothScrollToPosition((pager.getCurrentPosition() + 1) % pager
                                .getAdapter()
                                .getItemCount());
                    }
                    // The task posts itself again, so it runs every delay ms until a touch or
                    // onDestroy removes it.
                    handler.postDelayed(this, delay);
                }
            };
            // new Handler() binds to the looper of the calling thread, which is where the scroll
            // task then runs.
            this.handler = new Handler();
            this.handler.postDelayed(scrollTask, delay);
        }
    }

    Handler handler;
    ArrayList<NativeAd> nativeAds;

    @Override
    public void onNativeAdsLoaded ()
    {
        setupNativeAdPager();
    }
}
