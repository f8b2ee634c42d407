/*
 * Robolectric tests for the two ad view builders, StaticAdViewData and RewardedAdViewData, driven
 * by a fake native ad whose null fields stand for missing assets. Each test resets statics, then
 * brings an FDCActivity up to the resumed state, so that the bar heights and the inflation context
 * are real. The static-ad tests check the filled text, the margins that clear the status and
 * navigation bars, the measured inner height, the click-through and the hiding of missing assets.
 * The rewarded-ad tests follow the video controller: ending the video reveals the other assets,
 * and pause and resume act only on a video in the matching state.
 */
package com.solnotro.flirtogram;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdViewDataTest {
    /** A loaded ad as the ad SDK hands it over; null fields are assets the ad lacks. */
    static class Ad extends UnifiedNativeAd {
        /**
         * By default only the headline is set, so a bare Ad is an ad with every optional asset
         * missing.
         */
        String headline = "Headline";
        String body;
        String callToAction;
        NativeAd.Image image;
        String price;
        String store;
        Double stars;
        String advertiser;
        VideoController video = new VideoController(0);
        boolean destroyed;

        public String getHeadline() { return headline; }
        public String getBody() { return body; }
        public String getCallToAction() { return callToAction; }
        /**
         * With no image this returns null rather than an empty list. The same image also serves as
         * the icon, so image and icon are either both present or both absent.
         */
        public List<NativeAd.Image> getImages() { return image == null ? null : Collections.singletonList(image); }
        public NativeAd.Image getIcon() { return image; }
        public String getPrice() { return price; }
        public String getStore() { return store; }
        public Double getStarRating() { return stars; }
        public String getAdvertiser() { return advertiser; }
        public MediaContent getMediaContent() { return new MediaContent() { }; }
        public VideoController getVideoController() { return video; }
        /**
         * Records the call so a test can check that destroying the view data destroys the ad.
         */
        public void destroy() { destroyed = true; }
    }

    private FDCActivity activity;
    private final Drawable picture = new ColorDrawable(0xFF3366CC);

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        // setup() drives the activity through create, start and resume, so it is registered and in
        // the foreground before any view data is built.
        activity = Robolectric.buildActivity(FDCActivity.class).setup().get();
    }

    /**
     * Fills every asset. Tests that need a missing asset start from a bare Ad instead.
     */
    private Ad fullAd() {
        Ad ad = new Ad();
        ad.body = "Body";
        ad.callToAction = "Install";
        ad.image = new NativeAd.Image() {
            public Drawable getDrawable() { return picture; }
        };
        ad.price = "Free";
        ad.store = "Store";
        ad.stars = 4.5;
        ad.advertiser = "Maker";
        return ad;
    }

    private static int visibility(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    @Test
    public void staticAdIsFilledClearsTheBarsAndClicksThrough() {
        Ad ad = fullAd();
        StaticAdViewData data = new StaticAdViewData(activity, R.layout.static_ad, ad);
        ConstraintLayout top = data.getView();
        assertEquals("Headline", ((TextView) top.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals("Install", ((TextView) top.findViewById(R.id.ad_call_to_action)).getText().toString());
        assertEquals("Store", ((TextView) top.findViewById(R.id.ad_store)).getText().toString());
        // A delta of 0 requires the rating to be exactly 4.5, which a float holds without
        // rounding.
        assertEquals(4.5f, ((RatingBar) top.findViewById(R.id.ad_stars)).getRating(), 0f);
        assertSame(picture, ((ImageView) top.findViewById(R.id.ad_image)).getDrawable());
        assertEquals(View.VISIBLE, visibility(top, R.id.price_row));

        ConstraintLayout.LayoutParams margins = (ConstraintLayout.LayoutParams) top.findViewById(R.id.margin_layout).getLayoutParams();
        // Guards the next two checks: if both heights were 0, the margins would match without the
        // bars being cleared at all.
        assertTrue(activity.getTopShift() > 0 && activity.getBottomShift() > 0);
        // The margins are whole pixels rounded from the float heights; for example, a height of
        // 63.0 gives a margin of 63.
        assertEquals(Math.round(activity.getTopShift()), margins.topMargin);
        assertEquals(Math.round(activity.getBottomShift()), margins.bottomMargin);

        // Room is the screen height left between the margins; for example, with margins of 63 and
        // 126 it is 1920 - 63 - 126 = 1731.
        int room = 1920 - margins.topMargin - margins.bottomMargin;
        // Measure and layout at an exact 1080x1920 size give the views real heights. Without them,
        // getInnerHeight and getHeight would both read 0.
        top.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        top.layout(0, 0, 1080, 1920);
        assertTrue(data.getInnerHeight() > 0 && data.getInnerHeight() < room);
        assertEquals("the click area covers the ad", data.getInnerHeight(), top.findViewById(R.id.click_view).getHeight());

        // A one-element array lets the lambda set a result, since captured locals must be
        // effectively final.
        boolean[] imageClicked = {false};
        top.findViewById(R.id.ad_image).setOnClickListener(v -> imageClicked[0] = true);
        // Clicking the click area must reach the image's own listener, which shows that a tap
        // anywhere on the ad clicks through.
        top.findViewById(R.id.click_view).performClick();
        assertTrue(imageClicked[0]);

        data.changeStaticAdY(12f);
        // The Y offset is applied as a translation of the unifiedAdView child, not as a change to
        // the layout.
        assertEquals(12f, top.findViewById(R.id.unifiedAdView).getTranslationY(), 0f);
        data.destroy();
        assertTrue(ad.destroyed);
    }

    @Test
    public void staticAdHidesMissingAssetsAndThePriceRowFollowsTheStore() {
        Ad ad = new Ad();
        ad.price = "Free";
        View top = new StaticAdViewData(activity, R.layout.static_ad, ad).getView();
        for (int id : new int[] {R.id.ad_body, R.id.ad_call_to_action, R.id.ad_store, R.id.price_row, R.id.ad_stars, R.id.ad_advertiser}) {
            // A missing text asset, and the price row when there is no store, become INVISIBLE, so
            // they keep their space. The image and icon below become GONE instead.
            assertEquals(View.INVISIBLE, visibility(top, id));
        }
        // The price itself is present and shown, but its row stays invisible because the store is
        // missing.
        assertEquals(View.VISIBLE, visibility(top, R.id.ad_price));
        assertEquals(View.GONE, visibility(top, R.id.ad_image));
        assertEquals(View.GONE, visibility(top, R.id.ad_app_icon));
    }

    @Test
    public void rewardedAdShowsTheRestWhenItsVideoEnds() {
        Ad ad = fullAd();
        // Swaps in a different controller so this ad has a video to play and end.
        ad.video = new VideoController(30f);
        RewardedAdViewData data = new RewardedAdViewData(activity, R.layout.rewarded_ad, ad);
        UnifiedNativeAdView view = data.getView();
        View[] done = {null};
        View[] closed = {null};
        // Both callbacks receive the root ad view, which the later assertSame calls check.
        data.setOnVideoDone(v -> done[0] = v);
        data.setOnCloseClick(v -> closed[0] = v);

        assertEquals("Headline", ((TextView) view.findViewById(R.id.ad_headline)).getText().toString());
        // Before the video ends only the media is shown. The body is hidden, and the image block
        // and close button are removed.
        assertEquals(View.VISIBLE, visibility(view, R.id.ad_media));
        assertEquals(View.INVISIBLE, visibility(view, R.id.ad_body));
        assertEquals(View.GONE, visibility(view, R.id.image_layout));
        assertEquals(View.GONE, visibility(view, R.id.close_image));

        // Ending the video fires the done callback, fills the body text and reveals every other
        // asset. The media view becomes GONE.
        ad.video.end();
        assertSame(view, done[0]);
        assertEquals("Body", ((TextView) view.findViewById(R.id.ad_body)).getText().toString());
        for (int id : new int[] {R.id.ad_body, R.id.ad_call_to_action, R.id.image_layout, R.id.ad_app_icon,
                R.id.ad_price, R.id.ad_store, R.id.ad_stars, R.id.ad_advertiser, R.id.close_image}) {
            assertEquals(View.VISIBLE, visibility(view, id));
        }
        assertEquals(View.GONE, visibility(view, R.id.ad_media));

        view.findViewById(R.id.close_image).performClick();
        assertSame(view, closed[0]);
    }

    @Test
    public void rewardedAdPausesOnlyAPlayingVideoAndResumesOnlyAPausedOne() {
        Ad ad = fullAd();
        ad.video = new VideoController(30f);
        RewardedAdViewData data = new RewardedAdViewData(activity, R.layout.rewarded_ad, ad);
        // Resuming a video that never started leaves the state at 0, so resume starts nothing.
        data.onResume();
        assertEquals("not started: resume plays nothing", 0, ad.video.getPlaybackState());
        ad.video.play();
        data.onPause();
        assertEquals(VideoController.PLAYBACK_STATE_PAUSED, ad.video.getPlaybackState());
        data.onResume();
        assertEquals(VideoController.PLAYBACK_STATE_PLAYING, ad.video.getPlaybackState());
        ad.video.end();
        // Once the video has ended, neither resume nor pause changes the ENDED state.
        data.onResume();
        data.onPause();
        assertEquals(VideoController.PLAYBACK_STATE_ENDED, ad.video.getPlaybackState());
    }
}
