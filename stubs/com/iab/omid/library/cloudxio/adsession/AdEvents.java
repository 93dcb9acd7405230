// Stand-in for the Open Measurement SDK (com.iab.omid.library.cloudxio), which is not served:
// the session's ad events (loaded, impression), recorded on the session.
package com.iab.omid.library.cloudxio.adsession;

import com.iab.omid.library.cloudxio.adsession.media.VastProperties;

public final class AdEvents {
    private final AdSession session;
    private boolean impression;

    private AdEvents(AdSession session) {
        this.session = session;
    }

    public static AdEvents createAdEvents(AdSession session) {
        if (session == null) throw new IllegalArgumentException("AdSession is null");
        session.checkNotFinished();
        return new AdEvents(session);
    }

    public void loaded() {
        session.checkNotFinished();
        session.record("loaded");
    }

    public void loaded(VastProperties properties) {
        if (properties == null) throw new IllegalArgumentException("VastProperties is null");
        session.checkNotFinished();
        session.record("loaded:skippable=" + properties.isSkippable() + ",skipOffset=" + properties.getSkipOffset());
    }

    /**
     * The OM SDK throws here when the session's impression owner is not NATIVE, but this stub
     * never checks the owner.
     */
    public void impressionOccurred() {
        session.checkNotFinished();
        if (!session.isStarted()) throw new IllegalStateException("AdSession is not started");
        if (impression) return;
        impression = true;
        session.record("impression");
    }
}
