/*
 * Holds the state of one tracked animation: its key, config, current animator and a restorer
 * captured from the view. The view is held only through a weak reference, so the entry does not
 * keep it alive, and the ended flag is volatile so another thread reads its latest value.
 */
package com.mbridge.msdk.config.component.animation;

import android.animation.Animator;
import android.view.View;

import java.lang.ref.WeakReference;

public class AnimatorEntry {
    private String key = "";
    private AnimationConfig config;
    private Animator animator;
    private ViewRestorer callback;
    private WeakReference<View> viewRef;
    private volatile boolean ended;

    public void setKey(String key) {
        // A null key is stored as the empty string, so the key is never null.
        this.key = (key == null ? "" : key);
    }

    public Animator getAnimator() {
        return animator;
    }

    public ViewRestorer getCallback() {
        return callback;
    }

    public View getView() {
        return viewRef != null ? viewRef.get() : null;
    }

    public boolean isEnded() {
        return ended;
    }

    public AnimationConfig getConfig() {
        return config;
    }

    public void setConfig(AnimationConfig config) {
        this.config = config;
    }

    public void setAnimator(Animator animator) {
        this.animator = animator;
    }

    public void setView(View view) {
        // Passing null clears the reference; once the view is collected, getView returns null.
        this.viewRef = (view == null) ? null : new WeakReference<>(view);
    }

    public void setCallback(ViewRestorer callback) {
        this.callback = callback;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }
}
