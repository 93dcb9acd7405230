/*
 * Repeatedly asks every child of a media view to lay itself out again, on a timer tied to the
 * view's attach state. start registers the listener, and each attach resets the budget and posts
 * the pulse at once. Each pulse spends one unit and reposts itself. Detach cancels the pending
 * pulse, while stop or onVideoStarted end the loop.
 */
package io.cloudx.adapter.mintegral

import android.view.View
import android.view.ViewGroup

import io.cloudx.sdk.CloudXLogger

/**
 * While the media view is attached, periodically requests a layout pass on its children until the
 * video starts or the pulse budget runs out.
 */
internal class MintegralMediaViewLayoutNudger(
	private val mediaView: ViewGroup,
	private val logger: CloudXLogger,
	private val intervalMillis: Long = DEFAULT_INTERVAL_MILLIS,
	private val maxPulses: Int = DEFAULT_MAX_PULSES,
	private val schedule: (Runnable, Long) -> Unit = { runnable, delay ->
		mediaView.postDelayed(runnable, delay)
	},
	private val cancel: (Runnable) -> Unit = { runnable ->
		mediaView.removeCallbacks(runnable)
	},
) : View.OnAttachStateChangeListener {

	private var stopped = false
	private var videoStarted = false
	private var pulsesLeft = 0

	private val pulse = object : Runnable {
		override fun run() {
			if (stopped || videoStarted || !mediaView.isAttachedToWindow || pulsesLeft <= 0) {
				return
			}

			pulsesLeft -= 1
			for (index in 0 until mediaView.childCount) {
				mediaView.getChildAt(index)?.requestLayout()
			}

			// With the defaults, the first pulse runs at once and 19 more follow 500 ms apart, so
			// the warning comes about 9.5 s after attach.
			if (pulsesLeft > 0) {
				schedule(this, intervalMillis)
			} else {
				logger.w("Mintegral media view video did not start after $maxPulses layout requests")
			}
		}
	}

	fun onVideoStarted() {
		videoStarted = true
		cancel(pulse)
	}

	fun start() {
		mediaView.addOnAttachStateChangeListener(this)
		if (mediaView.isAttachedToWindow) {
			onViewAttachedToWindow(mediaView)
		}
	}

	fun stop() {
		stopped = true
		cancel(pulse)
		mediaView.removeOnAttachStateChangeListener(this)
	}

	override fun onViewAttachedToWindow(v: View) {
		if (stopped) return
		videoStarted = false
		pulsesLeft = maxPulses
		// Cancelling first keeps a repeat attach from leaving two pulse chains queued.
		cancel(pulse)
		schedule(pulse, 0L)
	}

	override fun onViewDetachedFromWindow(v: View) {
		cancel(pulse)
	}

	private companion object {
		const val DEFAULT_INTERVAL_MILLIS = 500L
		const val DEFAULT_MAX_PULSES = 20
	}
}
