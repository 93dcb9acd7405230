/*
 * Tracks running view animations in one static map shared by every manager instance. The key is
 * the caller's key, else the config key, else the view's identity hash. register replaces any
 * earlier entry under the same key, records the animator with a snapshot of the view, attaches an
 * end and cancel listener and starts it. After an animation ends, start restores the view and
 * rebuilds the animator from the stored config. stop, release and cancelForView remove entries and
 * cancel their animators; only stop can restore the view, while release detaches the listeners.
 */
package com.mbridge.msdk.config.component.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnimatorManager {
    private final AnimatorBuilder builder = new AnimatorBuilder();
    private static final ConcurrentHashMap<String, AnimatorEntry> entries = new ConcurrentHashMap<>();

    /**
     * A missing key, or an entry whose animator was cleared after it ended, is ignored; resume2
     * behaves the same way.
     */
    public void pause2(String key) {
        AnimatorEntry entry = entries.get(key);
        if (entry != null && entry.getAnimator() != null) {
            entry.getAnimator().pause();
        }
    }

    public void resume2(String key) {
        AnimatorEntry entry = entries.get(key);
        if (entry != null && entry.getAnimator() != null) {
            entry.getAnimator().resume();
        }
    }

    /**
     * A null animator means the last run ended, so the view is reset to its captured state and a
     * new animator is built from the config; if the builder returns null, the entry stays without
     * an animator.
     */
    public void start(final String anim) {
        AnimatorEntry anime = entries.get(anim);
        if (anime == null) return;
        Animator p = anime.getAnimator();
        if (p == null) {
            final View v = anime.getView();
            if (v == null) {
                // The two-argument remove drops the mapping only if it still points to this entry,
                // so a replacement registered meanwhile survives.
                entries.remove(anim, anime);
                return;
            }
            ViewRestorer vr = anime.getCallback();
            if (vr!=null) {
                vr.restore(v);
            }

            Animator animator = builder.build(anime.getConfig(), v);
            if (animator == null) return;
            synchronized (anime) {
                // The entry may have been replaced or removed while the animator was being built
                if (entries.get(anim) != anime) return;
                anime.setAnimator(animator);
                anime.setEnded(false);
                // A fresh snapshot is taken, so the next restore returns the view to its state at
                // the start of this run.
                anime.setCallback(ViewRestorer.capture(v));
                attachListener(anim, animator);
                animator.start();
            }
        } else {
            p.start();
        }
    }
    public void cancel(String key) {
        stop(key, true);
    }

    public void register(String key, AnimationConfig config, View v, Animator animator) {
        if (animator == null || v == null) {
            return;
        }
        final String anim = resolveKey(key, config, v);
        // Release cancels the old animator before detaching its listeners; its cancel callback
        // finds no entry, because release has already removed it.
        release(anim);
        AnimatorEntry entry = new AnimatorEntry();
        entry.setKey(anim);
        entry.setConfig(config);
        entry.setView(v);
        entry.setAnimator(animator);
        entry.setCallback(ViewRestorer.capture(v));
        attachListener(anim, animator);
        // The entry is stored before start, so an end or cancel callback fired during start
        // already finds it.
        entries.put(anim, entry);
        animator.start();
    }

    /**
     * Recurses into nested sets and cancels only children that have started; other animator types
     * are left alone.
     */
    private static void cancelChildren(Animator a) {
        if (!(a instanceof AnimatorSet)) return;
        List<Animator> ch = ((AnimatorSet) a).getChildAnimations();
        if (ch == null) return;
        for (Animator c : ch) {
            if (c == null) continue;
            cancelChildren(c);
            if (c.isStarted()) c.cancel();
        }
    }

    // Number of end callbacks after which the animation counts as finished
    private int countEnds(Animator a) {
        int repeat = AnimatorBuilder.getRepeatCount(a);
        // ValueAnimator.INFINITE is -1. An infinite repeat makes the limit unreachable, so the end
        // handler never clears the entry.
        if (repeat == ValueAnimator.INFINITE || repeat == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        // The end callback fires once per run whatever the finite repeat count, so one end suffices.
        return 1;
    }

    public void stop(String key, boolean restore) {
        // Removing first means the cancel callback below finds no entry and does nothing.
        AnimatorEntry entry = entries.remove(key);
        if (entry == null) return;
        synchronized (entry) {
            Animator animator = entry.getAnimator();
            if (animator != null) {
                animator.cancel();
                cancelChildren(animator);
            }
            // Restoring is skipped after a natural end, which leaves the view as the animation
            // finished it.
            if (restore && !entry.isEnded()) {
                if (entry.getCallback() != null) {
                    entry.getCallback().restore(entry.getView());
                }
            }
        }
    }


    public void release(String key) {
        AnimatorEntry entry = entries.remove(key);
        if (entry == null) return;
        synchronized (entry) {
            Animator animator = entry.getAnimator();
            if (animator != null) {
                animator.cancel();
                cancelChildren(animator);
                animator.removeAllListeners();
            }
        }
    }

    public void cancelForView(View target) {
        // Keys are gathered first and released afterwards. Entries whose view was collected are
        // dropped as well, and an entry for a button inside the target layout matches through
        // isDescendant.
        if (target == null || entries.isEmpty()) return;
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, AnimatorEntry> entry : entries.entrySet()) {
            AnimatorEntry anime = entry.getValue();
            if (anime == null) continue;
            View v = anime.getView();
            if (v == null) {
                keys.add(entry.getKey());
                continue;
            }
            if (isDescendant(target, v)) {
                keys.add(entry.getKey());
            }
        }
        for (String key : keys) {
            release(key);
        }
    }

    private void attachListener(final String anim, Animator animator) {
        final int limit = countEnds(animator);
        animator.addListener(new AnimatorListenerAdapter() {
            private int ends;
            @Override
            public void onAnimationEnd(Animator a) {
                // Each end callback counts one pass; only the last expected end clears the entry.
                // With a finite repeat count, limit is 1, so the first end clears the entry.
                if (++ends < limit) return;
                AnimatorEntry entry = entries.get(anim);
                // The identity check keeps a late callback from an older animator from clearing a
                // newer one under the same key.
                if (entry != null && entry.getAnimator() == a) {
                    // Clearing the animator is what lets a later start rebuild the animation.
                    entry.setAnimator(null);
                    entry.setEnded(true);
                    a.removeAllListeners();
                    cancelChildren(a);
                }
            }
            @Override
            public void onAnimationCancel(Animator a) {
                AnimatorEntry entry = entries.get(anim);
                if (entry != null && entry.getAnimator() == a) {
                    // Cancels that come from stop or release find nothing here, because those
                    // calls remove the entry first.
                    entries.remove(anim);
                }
            }
        });
    }

    private String resolveKey(String key, AnimationConfig cfg, View v) {
        // For example, an empty key with config key "banner" gives "banner", and with both empty
        // the decimal identity hash of the view is used.
        if (!TextUtils.isEmpty(key)) return key;
        if (cfg != null && !TextUtils.isEmpty(cfg.getKey())) {
            return cfg.getKey();
        }
        return String.valueOf(System.identityHashCode(v));
    }

    private boolean isDescendant(View root, View v) {
        if (root == null || v == null) return false;
        if (root == v) return true;
        ViewParent p;
        // The walk stops at the first parent that is not a View, which is the top of the
        // hierarchy.
        while ((p = v.getParent()) instanceof View) {
            if (p == root) return true;
            v = (View) p;
        }
        return false;
    }
}
