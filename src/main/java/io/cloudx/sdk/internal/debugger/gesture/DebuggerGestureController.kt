/*
 * Ties the flip detector's lifetime to app foreground state. An observer creates a new
 * FlipGestureDetector and starts the sensor on ON_START, and drops both on ON_STOP. isListening is
 * true only while a detector exists, and a detector is kept only after the environment has
 * accepted the sensor.
 */
package io.cloudx.sdk.internal.debugger.gesture

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class DebuggerGestureController(
    private val environment: GestureEnvironment,
    private val onGesture: () -> Unit,
) {
    private var foregroundObserver: LifecycleEventObserver? = null
    private var detector: FlipGestureDetector? = null

    val isListening: Boolean get() = detector != null

    fun install(testDevice: Boolean) {
        // Clears any earlier observer and detector, so install can be called repeatedly.
        uninstall()
        if (!testDevice) return

        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> startListening()
                Lifecycle.Event.ON_STOP -> stopListening()
                else -> Unit
            }
        }
        foregroundObserver = observer
        environment.addForegroundObserver(observer)
        // Handles installation while the app is already started; if the observer also delivers
        // ON_START, the detector check in startListening prevents a second sensor.
        if (environment.isForeground()) startListening()
    }

    fun uninstall() {
        foregroundObserver?.let { environment.removeForegroundObserver(it) }
        foregroundObserver = null
        stopListening()
    }

    private fun startListening() {
        if (detector != null) return
        val newDetector = FlipGestureDetector(onGesture)
        // If the sensor does not start, detector stays null, isListening stays false, and a later
        // ON_START tries again.
        if (environment.startSensor { z, now -> newDetector.onAcceleration(z, now) }) {
            detector = newDetector
        }
    }

    private fun stopListening() {
        if (detector == null) return
        // The detector is nulled before the sensor stops, so isListening turns false first and a
        // gesture already queued to main is ignored.
        detector = null
        environment.stopSensor()
    }
}
