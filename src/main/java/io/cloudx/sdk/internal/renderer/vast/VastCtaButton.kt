/*
 * Button that stays hidden until setEligible(true) and then, after CTA_SHOW_DELAY_MS, reveals
 * itself only while canPresent() holds: attached, window visible and focused, parent shown,
 * non-zero size, and a resumed lifecycle when the context has one. Window, visibility, focus and
 * detach callbacks either cancel the entrance or post a new attempt. A generation counter, bumped
 * by every cancelEntrance, makes stale runnables and animation callbacks do nothing. The reveal
 * ends in completeEntrance, either directly or after the VastControlMotion animation.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import android.view.View
import android.widget.Button
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * CTA button that starts hidden and is revealed, after a short delay, only while it is
 * eligible and can actually be presented to the user.
 */
internal class VastCtaButton(
    context: Context
) : Button(context) {

    private var eligible = false
    private var revealed = false
    private var entering = false
    /**
     * Captured as a token by each scheduled entrance, so any cancel in between turns that entrance
     * into a no-op.
     */
    private var generation = 0
    private var pendingEntrance: Runnable? = null

    init {
        // eligible is still false here, so the button starts GONE and is not focusable or
        // clickable.
        conceal()
    }

    fun setEligible(value: Boolean) {
        if (!value) {
            eligible = false
            // Resetting revealed means a later setEligible(true) goes through the full delayed
            // entrance again.
            revealed = false
            cancelEntrance()
            return
        }

        if (!eligible) {
            eligible = true
            // Switches GONE to INVISIBLE so the view takes layout space and gets the non-zero size
            // that canPresent requires.
            conceal()
        }
        startEntranceIfReady()
    }

    fun startEntranceIfReady() {
        // Stops a second runnable from being posted while one is pending, animating or already
        // done.
        if (revealed || entering || pendingEntrance != null || !canPresent()) return

        conceal()
        val token = generation
        pendingEntrance = Runnable {
            if (token != generation) return@Runnable
            pendingEntrance = null
            // Conditions may have changed during the one-second delay, so they are checked again
            // before showing.
            if (!canPresent()) return@Runnable

            visibility = VISIBLE
            if (!VastControlMotion.enabled(this)) {
                completeEntrance(token)
                return@Runnable
            }

            entering = true
            // conceal set alpha to 0, and the animation is expected to drive how the button
            // appears from here.
            alpha = 1f
            val animation = VastControlMotion.ctaEntranceAnimation(this) {
                // A cancel during the animation bumps generation, so this late callback does not
                // reveal the button.
                if (token == generation && canPresent()) completeEntrance(token)
            }
            startAnimation(animation)
        }.also {
            postDelayed(it, CTA_SHOW_DELAY_MS)
        }
    }

    private fun completeEntrance(token: Int) {
        if (token != generation || !canPresent()) return
        entering = false
        revealed = true
        clearAnimation()
        // Clears any listener left on the property animator, which cancelEntrance also does.
        animate().setListener(null)
        alpha = 1f
        visibility = VISIBLE
        isEnabled = true
        isClickable = true
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_AUTO
    }

    fun cancelEntrance() {
        generation++
        pendingEntrance?.let(::removeCallbacks)
        pendingEntrance = null
        animate().cancel()
        animate().setListener(null)
        clearAnimation()
        entering = false
        // A button that is already revealed and still eligible stays shown when, for example,
        // focus is briefly lost.
        if (!revealed || !eligible) conceal()
    }

    private fun canPresent(): Boolean {
        if (!eligible || !isAttachedToWindow || windowVisibility != VISIBLE || !hasWindowFocus()) return false
        if ((parent as? View)?.isShown == false || width <= 0 || height <= 0) return false
        // A context that is not a LifecycleOwner gives null, which counts as presentable.
        val lifecycleState = (context as? LifecycleOwner)?.lifecycle?.currentState
        return lifecycleState == null || lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    }

    private fun conceal() {
        alpha = 0f
        visibility = if (eligible) INVISIBLE else GONE
        isEnabled = false
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Posted so the attempt runs after this callback, when size and focus may already be set.
        post { startEntranceIfReady() }
    }

    override fun onDetachedFromWindow() {
        cancelEntrance()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (changedView != this) {
            // Only an ancestor's visibility change is handled here; changes to this view itself
            // are ignored.
            if (visibility != VISIBLE) cancelEntrance() else post { startEntranceIfReady() }
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility != VISIBLE) cancelEntrance() else post { startEntranceIfReady() }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (!hasWindowFocus) cancelEntrance() else post { startEntranceIfReady() }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) post { startEntranceIfReady() }
    }

    /**
     * Clicks only go through once the button has been revealed and can still be presented,
     * independently of [isClickable].
     */
    override fun performClick(): Boolean {
        if (!revealed || !eligible || !isEnabled || visibility != VISIBLE || !canPresent()) return false
        return super.performClick()
    }

    override fun setOnClickListener(listener: OnClickListener?) {
        super.setOnClickListener(listener)
        // super.setOnClickListener makes the view clickable, so that is undone while the button is
        // still hidden.
        if (!revealed || !eligible) isClickable = false
    }

    private companion object {
        const val CTA_SHOW_DELAY_MS = 1000L
    }
}
