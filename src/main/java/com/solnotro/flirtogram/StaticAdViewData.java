/*
 * Builds a static native ad view from a layout whose root ConstraintLayout contains a
 * UnifiedNativeAdView. The constructor inflates the layout and populates it immediately. The
 * margins come from the FDCActivity top and bottom shifts, and each asset view is registered with
 * the ad view and then filled or hidden depending on whether the ad provides that asset. getView
 * returns the outer layout for the caller to attach, while getInnerHeight and changeStaticAdY act
 * only on the inner ad view.
 */
package com.solnotro.flirtogram;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.List;

public class StaticAdViewData {

    private UnifiedNativeAdView _view;
    private ConstraintLayout _topView;
    private UnifiedNativeAd nativeAd;
    /**
     * Typed as FDCActivity rather than a plain Activity because population reads its getTopShift
     * and getBottomShift.
     */
    FDCActivity context = null;
    public StaticAdViewData(FDCActivity activity, int ResId, UnifiedNativeAd nat) {
        _topView = (ConstraintLayout) activity.getLayoutInflater().inflate(ResId,null);
        _view = _topView.findViewById(R.id.unifiedAdView);
        nativeAd = nat;
        context = activity;
        populateUnifiedNativeAdView();
    }
    public ConstraintLayout getView(){
        return _topView;
    }
    public void destroy() {
        nativeAd.destroy();
        nativeAd = null;
    }
    /**
     * Returns the inner ad view's height, which stays 0 until the view has been laid out.
     */
    public int getInnerHeight(){
        return _view.getHeight();
    }
    /**
     * Moves only the inner ad view, by y pixels relative to its laid-out position; the outer
     * layout does not move.
     */
    public  void changeStaticAdY(float y){
        _view.setTranslationY(y);
    }
    private void populateUnifiedNativeAdView() {
         // Insets the margin layout by the activity's shifts, rounded to whole pixels. For
         // example, a top shift of 24.6 becomes a top margin of 25.
         ConstraintLayout lay = _topView.findViewById(R.id.margin_layout);
         ConstraintLayout.LayoutParams d = (ConstraintLayout.LayoutParams)lay.getLayoutParams();
         d.topMargin = Math.round(context.getTopShift());
         d.bottomMargin = Math.round(context.getBottomShift());
         lay.setLayoutParams(d);
        System.out.println("AD TEST populateUnifiedNativeAdView params.bottomMargin " + d.bottomMargin);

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

        // There is no video phase here, so the image area is shown at once, even if the image
        // itself is later set to GONE.
        _view.findViewById(R.id.image_layout).setVisibility(View.VISIBLE);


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
        // The price_row container is shown or hidden together with the store asset, in addition to
        // the store view itself.
        if (nativeAd.getStore() == null) {
            _view.getStoreView().setVisibility(View.INVISIBLE);
            _view.findViewById(R.id.price_row).setVisibility(View.INVISIBLE);

        } else {
            _view.getStoreView().setVisibility(View.VISIBLE);
            _view.findViewById(R.id.price_row).setVisibility(View.VISIBLE);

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

        // Bound only after every asset view has been registered and filled.
        _view.setNativeAd(nativeAd);


        ((AdConstraintLayout)_view.findViewById(R.id.click_view)).setClickV(_view.findViewById(R.id.ad_image));
    }


    /**
     * Releases the ad if it is still held. Unlike destroy, this keeps the nativeAd reference.
     */
    protected void onDestroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }
}
