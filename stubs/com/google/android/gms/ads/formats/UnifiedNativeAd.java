/*
 * Part of the stand-in for Google Mobile Ads (play-services-ads), which no registry reached here
 * serves; an ad service is not rebuilt. It loads and shows no ads: it only lets the app's ad
 * views run with an ad handed to them.
 */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.VideoController;

import java.util.List;

/**
 * A loaded native ad's assets; an asset the ad lacks is null.
 */
public abstract class UnifiedNativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract List<NativeAd.Image> getImages();

    public abstract NativeAd.Image getIcon();

    public abstract String getPrice();

    public abstract String getStore();

    public abstract Double getStarRating();

    public abstract String getAdvertiser();

    public abstract MediaContent getMediaContent();

    public abstract VideoController getVideoController();

    public abstract void destroy();
}
