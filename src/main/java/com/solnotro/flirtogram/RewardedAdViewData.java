/*
 * Wraps a Google Mobile Ads unified native ad in an inflated UnifiedNativeAdView that presents the
 * video first. The constructor inflates the layout, wires the close button to the caller's close
 * listener, and calls populateUnifiedNativeAdView. That method registers every asset view but
 * shows only the headline and media. When the ad has video, the end-of-video callback calls
 * populateAfterEnd to hide the media and reveal the other assets and the close button, then
 * invokes the caller's video-done listener. onPause and onResume pause and resume playback, and
 * destroy or onDestroy release the ad.
 */
package com.solnotro.flirtogram;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.List;

public class RewardedAdViewData {

    private UnifiedNativeAdView _view;
    private UnifiedNativeAd nativeAd;
    /**
     * Taken from the ad during population. destroy sets it to null, after which onPause and
     * onResume do nothing.
     */
    private VideoController videoController = null;
    /**
     * Set by setOnVideoDone and called with the ad view once the post-video assets are shown; it
     * may be null.
     */
    View.OnClickListener action = null;
    View.OnClickListener closeAction = null;
    Activity context = null;
    public RewardedAdViewData(Activity activity, int ResId, UnifiedNativeAd nat) {
        _view = (UnifiedNativeAdView) activity.getLayoutInflater().inflate(ResId,null);
        nativeAd = nat;
        context = activity;

        // The close listener is read at click time, so setOnCloseClick can be called after
        // construction. A click with no listener set does nothing.
        _view.findViewById(R.id.close_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(closeAction != null) closeAction.onClick(_view);

            }
        });

        // Runs after the close listener is attached. The close button itself stays hidden until
        // the video ends.
        populateUnifiedNativeAdView();
    }
    public void setOnVideoDone(View.OnClickListener a)
    {
        action = a;
    }
    public void setOnCloseClick(View.OnClickListener a)
    {
        closeAction = a;
    }
    public UnifiedNativeAdView getView(){
        return _view;
    }
    /**
     * Releases the ad and drops both references. After this call onPause and onResume are no-ops
     * because videoController is null.
     */
    public void destroy() {
        nativeAd.destroy();
        nativeAd = null;
        videoController = null;
    }

    /**
     * Switches the view from video to static assets. It hides the media view, shows the image
     * area, and for each optional asset either fills and shows it or hides it when the ad lacks
     * it. Text assets use INVISIBLE, which keeps their space reserved; the image and icon use
     * GONE, which collapses it.
     */
    private void populateAfterEnd(){
        MediaView mediaView = _view.findViewById(R.id.ad_media);
        _view.setMediaView(mediaView);
        mediaView.setVisibility(View.GONE);
        _view.findViewById(R.id.image_layout).setVisibility(View.VISIBLE);

        // Some assets may be null, and your app needs to manage this scenario.
        if (nativeAd.getBody() == null) {
            _view.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            _view.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) _view.getBodyView()).setText(nativeAd.getBody());
        }
        if (nativeAd.getCallToAction() == null) {
            _view.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            _view.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) _view.getCallToActionView()).setText(nativeAd.getCallToAction());
        }
        // Only the first image in the list is displayed.
        List<NativeAd.Image> images = nativeAd.getImages();
        if (images == null || images.size() == 0) {
            _view.getImageView().setVisibility(View.GONE);
        } else {
            ((ImageView) _view.getImageView()).setImageDrawable(images.get(0).getDrawable());
            _view.getImageView().setVisibility(View.VISIBLE);
            _view.findViewById(R.id.image_layout).setVisibility(View.VISIBLE);
        }

        if (nativeAd.getIcon() == null) {
            _view.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) _view.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            _view.getIconView().setVisibility(View.VISIBLE);
        }
        if (nativeAd.getPrice() == null) {
            _view.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            _view.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) _view.getPriceView()).setText(nativeAd.getPrice());
        }
        if (nativeAd.getStore() == null) {
            _view.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            _view.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) _view.getStoreView()).setText(nativeAd.getStore());
        }
        if (nativeAd.getStarRating() == null) {
            _view.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) _view.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            _view.getStarRatingView().setVisibility(View.VISIBLE);
        }
        if (nativeAd.getAdvertiser() == null) {
            _view.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) _view.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            _view.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        // The close button is shown only here, so the ad can be dismissed only after this method
        // has run.
        _view.findViewById(R.id.close_image).setVisibility(View.VISIBLE);
    }

    /**
     * Registers each asset view with the ad view and fills in the headline and media content. All
     * other assets are hidden until the video has ended.
     */
    private void populateUnifiedNativeAdView() {
        MediaView mediaView = _view.findViewById(R.id.ad_media);
        _view.setMediaView(mediaView);
        mediaView.setVisibility(View.VISIBLE);
        _view.setHeadlineView(_view.findViewById(R.id.ad_headline));
        _view.setBodyView(_view.findViewById(R.id.ad_body));
        _view.setCallToActionView(_view.findViewById(R.id.ad_call_to_action));
        _view.setIconView(_view.findViewById(R.id.ad_app_icon));
        _view.setPriceView(_view.findViewById(R.id.ad_price));
        _view.setStarRatingView(_view.findViewById(R.id.ad_stars));
        _view.setStoreView(_view.findViewById(R.id.ad_store));
        _view.setAdvertiserView(_view.findViewById(R.id.ad_advertiser));
        _view.setImageView(_view.findViewById(R.id.ad_image));

        ((TextView) _view.getHeadlineView()).setText(nativeAd.getHeadline());

        _view.getMediaView().setMediaContent(nativeAd.getMediaContent());

        // The close image keeps its drawable if the layout already supplies one; otherwise a
        // drawable is looked up by name in the app's resources. In both cases the image starts
        // hidden.
        ImageView image = _view.findViewById(R.id.close_image);
        Drawable d = image.getDrawable();
        if (d != null){
            image.invalidateDrawable(d);
        } else {
            image.setImageDrawable(context.getResources().getDrawable(context.getResources().getIdentifier("crossgreen", "drawable", context.getPackageName())));
        }
        image.setVisibility(View.GONE);

        _view.getBodyView().setVisibility(View.INVISIBLE);
        _view.getCallToActionView().setVisibility(View.INVISIBLE);
        _view.findViewById(R.id.image_layout).setVisibility(View.GONE);
        _view.getIconView().setVisibility(View.GONE);
        _view.getPriceView().setVisibility(View.INVISIBLE);
        _view.getStoreView().setVisibility(View.INVISIBLE);
        _view.getStarRatingView().setVisibility(View.INVISIBLE);
        _view.getAdvertiserView().setVisibility(View.INVISIBLE);

        // Called only after every asset view has been registered and the visible ones filled.
        _view.setNativeAd(nativeAd);

        videoController = nativeAd.getVideoController();

        // The remaining assets are shown only once the video has ended.
        if (videoController.hasVideoContent()) {


            videoController.setVideoLifecycleCallbacks(
                    new VideoController.VideoLifecycleCallbacks() {
                @Override

                public void onVideoStart() {
                    System.out.println("VIDEO CONTROLLER start " + videoController.getVideoDuration());
                }

                    @Override
                    public void onVideoEnd() {
                        // Assets are revealed before the done listener runs, so the listener sees
                        // the final layout.
                        populateAfterEnd();
                        super.onVideoEnd();

                        if(action != null){
                            action.onClick(_view);
                        }
                    }
                });
        }
    }



    /**
     * Pauses only a video that is currently playing. It does nothing in any other state or after
     * destroy.
     */
    public void onPause() {
        if ((videoController != null) && (videoController.getPlaybackState() == VideoController.PLAYBACK_STATE_PLAYING)) videoController.pause();
    }

    /**
     * Resumes only a paused video; a stopped or ended video is not restarted.
     */
    public void onResume() {
        if ((videoController != null) && (videoController.getPlaybackState() == VideoController.PLAYBACK_STATE_PAUSED)) videoController.play();
    }

    /**
     * Releases the ad if one is held. Only the video controller reference is cleared; nativeAd
     * itself is kept.
     */
    protected void onDestroy() {
        if (nativeAd != null) {
            videoController = null;
            nativeAd.destroy();
        }
    }
}
