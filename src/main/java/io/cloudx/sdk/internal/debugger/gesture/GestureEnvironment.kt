package io.cloudx.sdk.internal.debugger.gesture

import androidx.lifecycle.LifecycleEventObserver

/** OS access needed by the debugger gesture: a sensor and the app lifecycle. */
internal interface GestureEnvironment {
    /**
     * Returns whether the sensor could be started; readings carry acceleration and a nanosecond
     * timestamp.
     */
    fun startSensor(onReading: (acceleration: Float, timestampNanos: Long) -> Unit): Boolean
    fun stopSensor()

    /**
     * Observers should be removed with the matching remove call.
     */
    fun addForegroundObserver(observer: LifecycleEventObserver)
    fun removeForegroundObserver(observer: LifecycleEventObserver)

    /** Whether the host app is currently in the foreground. */
    fun isForeground(): Boolean
}
