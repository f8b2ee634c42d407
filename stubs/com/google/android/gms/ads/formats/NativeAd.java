/*
 * Part of the stand-in for Google Mobile Ads (play-services-ads), which no registry reached here
 * serves; an ad service is not rebuilt. It loads and shows no ads: it only lets the app's ad
 * views run with an ad handed to them.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
