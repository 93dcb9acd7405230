package com.moloco.sdk.internal.publisher.nativead.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.DestroyableView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Watermark
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ViewVisibilityTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.VastAdController
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.VastCallbacks
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultVastIconView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.vastViewFactory

/**
 * Hosts the VAST video player for a native ad and acts as its own LifecycleOwner, driving the
 * player's lifecycle from window attachment and focus instead of from an Activity.
 */
@Keep
@SuppressLint("ViewConstructor")
class NativeAdVideoContainerView(
    context: Context,
    private val vastAdController: VastAdController,
    viewVisibilityTracker: ViewVisibilityTracker,
    watermark: Watermark,
    onVastEvent: (() -> Unit)?,
) : FrameLayout(context), LifecycleOwner, DestroyableView {

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    /**
     * Must exist before init runs, since init sets its state and hands the lifecycle to the player
     * factory.
     */
    @Keep
    private val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)

    internal var videoView: View? = null

    /**
     * Destroys the VAST ad view [NativeAdVideoContainerView]. The view should be destroyed when it is no longer in use.
     */
    override fun destroy() {
        // Destroys the controller before detaching its view, then marks the lifecycle DESTROYED;
        // the guard keeps repeated calls from setting the state again.
        vastAdController.destroy()
        removeAllViews()
        videoView = null

        if (lifecycleRegistry.currentState != Lifecycle.State.DESTROYED) {
            lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        }
    }

    init {
        // Starts at CREATED so the player is built with a lifecycle that is not yet visible;
        // attachment moves it higher.
        lifecycleRegistry.currentState = Lifecycle.State.CREATED

        // The same callback is used for impression, click and completion, so it cannot tell these
        // events apart; a null callback is passed through as is.
        val vastPlayer: (Context, VastAdController) -> View = vastViewFactory(
            lifecycle = lifecycle,
            backgroundColor = Color.Black.toArgb(),
            muteButtonView = muteButtonViewFactory,
            playButtonView = null,
            progressBarView = progressBarViewFactory,
            iconView = ::defaultVastIconView,
            iconViewForController = null,
            vastCallbacks = VastCallbacks(
                onImpression = onVastEvent,
                onClick = onVastEvent,
                onVideoCompleted = onVastEvent,
            ),
            viewVisibilityTracker = viewVisibilityTracker,
            onPlayAgainButtonClicked = {
                vastAdController.onReplay()
            },
        )

        videoView = vastPlayer(context, vastAdController)
        // The watermark is attached to the player view itself, not to this container, so
        // removeAllViews in destroy takes it away too.
        videoView?.also { watermark.attachTo(it) }

        addView(
            /* child = */ videoView,
            /* params = */ ViewGroup.LayoutParams(
                /* width = */ ViewGroup.LayoutParams.MATCH_PARENT,
                /* height = */ ViewGroup.LayoutParams.MATCH_PARENT,
            ),
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        MolocoLogger.info(TAG, "onAttachedToWindow")

        // Attaching a window that already has focus skips straight to RESUMED, because no
        // focus-change event may follow.
        lifecycleRegistry.currentState = if (hasWindowFocus()) {
            Lifecycle.State.RESUMED
        } else {
            // STARTED is the lowest but visible state for the screen.
            Lifecycle.State.STARTED
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        MolocoLogger.info(TAG, "onDetachedFromWindow")

        // Never moves back from DESTROYED, so a view that is detached after destroy stays
        // destroyed.
        if (lifecycleRegistry.currentState != Lifecycle.State.DESTROYED) {
            lifecycleRegistry.currentState = Lifecycle.State.CREATED
        }
    }

    /**
     * @param hasWindowFocus Indicates whether the screen on which the view is attached has focus.
     *
     * Switches the lifecycle between [Lifecycle.State.RESUMED] and [Lifecycle.State.STARTED]
     * once it has reached at least [Lifecycle.State.STARTED].
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)

        if (!lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            // Below STARTED (e.g. DESTROYED) the state is left unchanged,
            // so it never moves back to STARTED or RESUMED from here.
            return
        }

        lifecycleRegistry.currentState = if (hasWindowFocus) {
            Lifecycle.State.RESUMED
        } else {
            // STARTED is the lowest but visible state for the screen.
            Lifecycle.State.STARTED
        }
    }

    private companion object {
        private const val TAG: String = "NativeAdVideoContainerView"
    }
}
