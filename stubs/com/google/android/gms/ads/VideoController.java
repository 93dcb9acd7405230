// Stand-in for the Google Mobile Ads (AdMob) SDK: plain behaviour so the project's code runs; not the real SDK.
package com.google.android.gms.ads;

/**
 * Controls a native ad's video. The stand-in's ads carry no video (MediaContent.hasVideoContent
 * is false), so play and pause change nothing and no lifecycle event comes.
 */
public final class VideoController {
    private VideoLifecycleCallbacks callbacks;
    private boolean muted = true;

    public void play() {}

    public void pause() {}

    public void stop() {}

    public void mute(boolean mute) { muted = mute; }

    public boolean isMuted() { return muted; }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) { this.callbacks = callbacks; }

    public VideoLifecycleCallbacks getVideoLifecycleCallbacks() { return callbacks; }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoStart() {}

        public void onVideoPlay() {}

        public void onVideoPause() {}

        public void onVideoEnd() {}

        public void onVideoMute(boolean isMuted) {}
    }
}
