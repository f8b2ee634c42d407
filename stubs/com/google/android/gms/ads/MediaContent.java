/*
 * Part of the stand-in for Google Mobile Ads (play-services-ads), which no registry reached here
 * serves; an ad service is not rebuilt. It loads and shows no ads: it only lets the app's ad
 * views run with an ad handed to them.
 */
package com.google.android.gms.ads;

/**
 * The media (video or image) of a native ad, as a MediaView shows it.
 */
public interface MediaContent {
}
