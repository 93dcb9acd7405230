package io.cloudx.sdk.internal.renderer.vast

import android.view.View
import android.view.animation.Animation
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.PathInterpolator
import android.view.animation.TranslateAnimation

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner

import kotlin.math.roundToLong

/**
 * Shared show/hide and entrance motion for the VAST container controls.
 */
internal object VastControlMotion {
    /** Duration of the reveal fade. */
    const val DURATION_MS = 180L
    private const val CTA_RISE_DP = 10f
    private const val CTA_DURATION_MS = 220L

    /** Shared motion curve. */
    fun easing(): PathInterpolator = PathInterpolator(0f, 0f, 0.58f, 1f)

    /**
     * Fade-in plus a small rise for the CTA, scaled by the animator duration
     * scale.
     */
    fun ctaEntranceAnimation(
        view: View,
        delayMs: Long = 0L,
        fromAlpha: Float = 0f,
        onEnd: (() -> Unit)? = null,
    ): AnimationSet {
        // API 33+ reads the process duration scale; older releases read the global setting,
        // defaulting to 1 when it is absent.
        val durationScale = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            android.animation.ValueAnimator.getDurationScale()
        } else {
            android.provider.Settings.Global.getFloat(
                view.context.contentResolver,
                android.provider.Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            )
        }
        // Passing true shares the set's interpolator, so the easing drives both the fade and the
        // rise.
        return AnimationSet(true).apply {
            addAnimation(AlphaAnimation(fromAlpha, 1f))
            // The rise starts CTA_RISE_DP converted to pixels below the final spot, e.g. 30 px at
            // density 3, and ends at 0.
            addAnimation(
                TranslateAnimation(
                    0f,
                    0f,
                    CTA_RISE_DP * view.resources.displayMetrics.density,
                    0f,
                ),
            )
            // Both duration and delay are scaled, e.g. a scale of 0.5 gives 110 ms and halves
            // delayMs; a scale of 0 makes the entrance instant.
            duration = (CTA_DURATION_MS * durationScale).roundToLong()
            startOffset = (delayMs * durationScale).roundToLong()
            interpolator = easing()
            onEnd?.let { done ->
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) = Unit

                    override fun onAnimationRepeat(animation: Animation) = Unit

                    override fun onAnimationEnd(animation: Animation) {
                        done.invoke()
                    }
                })
            }
        }
    }

    /**
     * Whether motion may run now: the view is attached and visible in its
     * window, its lifecycle owner (if one is reachable) is resumed, and
     * animators are enabled.
     */
    fun enabled(view: View): Boolean {
        if (!view.isAttachedToWindow || view.windowVisibility != View.VISIBLE) return false
        val lifecycle = view.findViewTreeLifecycleOwner()
            ?: view.context as? LifecycleOwner
        // A missing lifecycle owner does not block motion; only a known state below RESUMED does.
        if (lifecycle?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == false) return false
        val scale = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            android.animation.ValueAnimator.areAnimatorsEnabled()
        } else {
            android.provider.Settings.Global.getFloat(
                view.context.contentResolver,
                android.provider.Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) > 0f
        }
        return scale
    }

    /**
     * Settles [view] on its final state immediately, cancelling any tween.
     */
    fun finish(view: View) {
        // The CTA settles through its own entrance cancel, so the generic reset below, including
        // forcing alpha, is skipped for it.
        if (view is VastCtaButton) {
            view.cancelEntrance()
            return
        }
        view.animate().cancel()
        // Clearing the start delay keeps a later animate() call from inheriting a delay left by an
        // earlier tween.
        view.animate().setStartDelay(0L)
        view.clearAnimation()
        view.alpha = 1f
        (view as? CircularCountdownView)?.finishProgressMotion()
        (view as? SkipControlView)?.finishGlyphReveal()
        (view as? FullscreenSoundControlView)?.finishToggleMotion()
        (view as? CircularCountdownView)?.finishMorph()
    }

    /**
     * Shows or hides [view]. Hiding settles the view before applying
     * [hiddenVisibility]. Revealing a hidden view fades it in over
     * [DURATION_MS] unless [enabled] refuses, in which case it settles
     * immediately.
     */
    fun setVisible(
        view: View,
        visible: Boolean,
        hiddenVisibility: Int = View.GONE,
    ) {
        if (!visible) {
            // Settling before hiding keeps a tween from finishing or changing alpha on a hidden
            // view.
            finish(view)
            view.visibility = hiddenVisibility
            return
        }
        // Read before visibility is forced to VISIBLE; otherwise this would always be false.
        val hidden = view.visibility != View.VISIBLE
        view.visibility = View.VISIBLE
        when {
            // An already visible view with motion enabled falls through with no change, so a
            // running fade is left alone.
            !enabled(view) -> finish(view)
            hidden -> {
                // Settle any prior motion first.
                finish(view)
                // The fade starts from 0.65 rather than 0, giving a short partial fade-in.
                view.alpha = 0.65f
                view.animate()
                    .alpha(1f)
                    .setDuration(DURATION_MS)
                    .setInterpolator(easing())
                    .start()
                (view as? SkipControlView)?.revealGlyph()
            }
        }
    }

}
