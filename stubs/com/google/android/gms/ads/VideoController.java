/*
 * Part of the stand-in for Google Mobile Ads (play-services-ads), which no registry reached here
 * serves; an ad service is not rebuilt. It loads and shows no ads: it only lets the app's ad
 * views run with an ad handed to them.
 */
package com.google.android.gms.ads;

/**
 * The player of an ad's video. Whoever holds it plays, pauses and ends the video; the lifecycle
 * callbacks hear of the start and the end.
 */
public class VideoController {
    public static final int PLAYBACK_STATE_PLAYING = 1;
    public static final int PLAYBACK_STATE_PAUSED = 2;
    public static final int PLAYBACK_STATE_ENDED = 3;

    private final float videoDuration;
    private int playbackState;
    private VideoLifecycleCallbacks callbacks;

    /**
     * A duration of 0 means the ad has no video.
     */
    public VideoController(float videoDuration) {
        this.videoDuration = videoDuration;
    }

    public boolean hasVideoContent() {
        return videoDuration > 0;
    }

    public float getVideoDuration() {
        return videoDuration;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void play() {
        boolean starts = playbackState == 0;
        playbackState = PLAYBACK_STATE_PLAYING;
        if (starts && callbacks != null) {
            callbacks.onVideoStart();
        }
    }

    public void pause() {
        playbackState = PLAYBACK_STATE_PAUSED;
    }

    public void end() {
        playbackState = PLAYBACK_STATE_ENDED;
        if (callbacks != null) {
            callbacks.onVideoEnd();
        }
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoStart() {
        }

        public void onVideoEnd() {
        }
    }
}
