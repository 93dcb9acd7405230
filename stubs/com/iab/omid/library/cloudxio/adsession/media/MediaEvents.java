// Stand-in for the Open Measurement SDK (com.iab.omid.library.cloudxio), which is not served:
// the session's media events, recorded on the session; a volume outside 0..1 is refused.
package com.iab.omid.library.cloudxio.adsession.media;

import com.iab.omid.library.cloudxio.adsession.AdSession;
import com.iab.omid.library.cloudxio.adsession.Owner;

/**
 * Checks each media event's arguments, calls the session's checkNotFinished(), then appends the
 * event to the session as a text entry such as "volumeChange:0.5", where the real SDK sends media
 * events to the session's measurement script instead.
 */
public final class MediaEvents {
    private final AdSession session;

    private MediaEvents(AdSession session) {
        this.session = session;
    }

    public static MediaEvents createMediaEvents(AdSession session) {
        if (session == null) throw new IllegalArgumentException("AdSession is null");
        if (session.configuration.mediaEventsOwner != Owner.NATIVE) {
            throw new IllegalStateException("Cannot create MediaEvents for JavaScript AdSession");
        }
        return new MediaEvents(session);
    }

    private void record(String event) {
        session.checkNotFinished();
        session.record(event);
    }

    private static void checkVolume(float volume) {
        if (volume < 0f || volume > 1f) throw new IllegalArgumentException("Invalid Media volume");
    }

    public void start(float duration, float volume) {
        if (duration <= 0f) throw new IllegalArgumentException("Invalid Media duration");
        checkVolume(volume);
        record("start:" + duration + ":" + volume);
    }

    public void firstQuartile() { record("firstQuartile"); }
    public void midpoint() { record("midpoint"); }
    public void thirdQuartile() { record("thirdQuartile"); }
    public void complete() { record("complete"); }
    public void pause() { record("pause"); }
    public void resume() { record("resume"); }
    public void skipped() { record("skipped"); }
    public void bufferStart() { record("bufferStart"); }
    public void bufferFinish() { record("bufferFinish"); }

    public void volumeChange(float volume) {
        checkVolume(volume);
        record("volumeChange:" + volume);
    }

    public void adUserInteraction(InteractionType type) {
        if (type == null) throw new IllegalArgumentException("InteractionType is null");
        record("adUserInteraction:" + type);
    }

    public void playerStateChange(PlayerState state) {
        if (state == null) throw new IllegalArgumentException("PlayerState is null");
        record("playerStateChange:" + state);
    }
}
