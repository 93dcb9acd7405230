// Stand-in for the Open Measurement SDK (com.iab.omid.library.cloudxio), which is not served:
// a session that records, in order, every event it is given (events()) and refuses events after finish.
package com.iab.omid.library.cloudxio.adsession;

import android.view.View;
import com.iab.omid.library.cloudxio.Omid;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdSession {
    public final AdSessionConfiguration configuration;
    public final AdSessionContext context;
    private final List<String> events = new ArrayList<>();
    private final List<View> obstructions = new ArrayList<>();
    private View adView;
    private boolean started;
    private boolean finished;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!Omid.isActive()) throw new IllegalStateException("Method called before OM SDK activation");
        if (configuration == null || context == null) throw new IllegalArgumentException("configuration and context are required");
        return new AdSession(configuration, context);
    }

    public synchronized void registerAdView(View view) {
        checkNotFinished();
        adView = view;
        record("registerAdView");
    }

    public synchronized void start() {
        checkNotFinished();
        if (started) return;
        started = true;
        record("start");
    }

    public synchronized void finish() {
        if (finished) return;
        finished = true;
        obstructions.clear();
        adView = null;
        record("finish");
    }

    public synchronized void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String reason) {
        checkNotFinished();
        if (view == null) throw new IllegalArgumentException("FriendlyObstruction is null");
        if (!obstructions.contains(view)) obstructions.add(view);
        record("addFriendlyObstruction:" + purpose);
    }

    public synchronized void removeAllFriendlyObstructions() {
        checkNotFinished();
        obstructions.clear();
        record("removeAllFriendlyObstructions");
    }

    public synchronized void error(ErrorType type, String message) {
        checkNotFinished();
        record("error:" + type + ":" + message);
    }

    /**
     * Here record and checkNotFinished are public so that AdEvents can use them, but they are not
     * part of the OM SDK's AdSession API.
     */
    public synchronized void record(String event) {
        events.add(event);
    }

    synchronized boolean isStarted() {
        return started;
    }

    public synchronized void checkNotFinished() {
        if (finished) throw new IllegalStateException("AdSession is finished");
    }

    /**
     * This stub's event log has no counterpart in the OM SDK, whose AdSession does not expose the
     * events it was given.
     */
    public synchronized List<String> events() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    public synchronized View getAdView() {
        return adView;
    }
}
