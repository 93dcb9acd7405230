package io.cloudx.sdk.internal.common

import android.graphics.Rect
import android.os.SystemClock
import android.view.View
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Measures how much of [view] is on screen every [checkIntervalMs] on the main thread, in [scope].
 * The view is viewable while at least half of it is visible; the on-screen impression comes with
 * the first visible pixel, the viewable impression once the view stayed viewable for
 * [viewableDwellMs]. [destroy] stops the measuring.
 */
internal class ViewabilityTrackerImpl(
    private val view: View,
    scope: CoroutineScope,
    private val checkIntervalMs: Long = 200L,
    private val viewableDwellMs: Long = 1_000L,
) : ViewabilityTracker {

    private val _exposure = MutableStateFlow(ViewExposure.none)
    override val exposure: StateFlow<ViewExposure> = _exposure.asStateFlow()

    private val _isViewable = MutableStateFlow(false)
    override val isViewable: StateFlow<Boolean> = _isViewable.asStateFlow()

    private val onScreen = MutableStateFlow(false)
    override val onScreenImpression: Flow<Unit> = onScreen.filter { it }.map { }

    private val viewableDwelled = MutableStateFlow(false)
    override val viewableImpression: Flow<Unit> = viewableDwelled.filter { it }.map { }

    private val job: Job = scope.launch(ThreadUtils.MainDispatcher) {
        var viewableSinceMs: Long? = null
        while (isActive) {
            val exposure = measure()
            _exposure.value = exposure
            val viewable = exposure.exposedPercentage >= VIEWABLE_PERCENT
            _isViewable.value = viewable
            if (exposure.exposedPercentage > 0f) onScreen.value = true
            val now = SystemClock.elapsedRealtime()
            viewableSinceMs = if (viewable) viewableSinceMs ?: now else null
            if (viewableSinceMs != null && now - viewableSinceMs >= viewableDwellMs) viewableDwelled.value = true
            delay(checkIntervalMs)
        }
    }

    override fun destroy() {
        job.cancel()
    }

    private fun measure(): ViewExposure {
        val width = view.width
        val height = view.height
        if (!view.isAttachedToWindow || !view.isShown || width <= 0 || height <= 0) return ViewExposure.none
        // Both rects are in window coordinates, so they compare directly.
        val visible = Rect()
        if (!view.getGlobalVisibleRect(visible)) return ViewExposure.none
        val rotation = ViewScreenGeometry.totalAxisAlignedRotationOf(view) ?: 0
        val location = IntArray(2).also { view.getLocationInWindow(it) }
        val footprint = ViewScreenGeometry.screenFootprintOf(
            screenLocationOfTopLeft = location,
            width = width,
            height = height,
            rotationDegrees = rotation,
        )
        val rectangle = ViewScreenGeometry.mapVisibleRectToLocal(visible, footprint, rotation, width, height)
            ?: return ViewExposure.none
        val percent = 100f * rectangle.width * rectangle.height / (width.toFloat() * height)
        return ViewExposure(percent, rectangle)
    }

    private companion object {
        const val VIEWABLE_PERCENT = 50f
    }
}
