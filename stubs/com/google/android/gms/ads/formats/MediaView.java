/*
 * Part of the stand-in for Google Mobile Ads (play-services-ads), which no registry reached here
 * serves; an ad service is not rebuilt. It loads and shows no ads: it only lets the app's ad
 * views run with an ad handed to them.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.MediaContent;

/**
 * Holds the ad's media content; it draws nothing itself.
 */
public class MediaView extends FrameLayout {
    private MediaContent mediaContent;

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaContent(MediaContent mediaContent) {
        this.mediaContent = mediaContent;
    }
}
