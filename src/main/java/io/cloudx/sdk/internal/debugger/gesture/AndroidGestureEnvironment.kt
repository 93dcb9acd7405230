/*
 * An Android implementation of GestureEnvironment that delegates foreground state and observers to
 * AppForeground and reads the accelerometer on a dedicated HandlerThread. startSensor registers a
 * listener that forwards the z axis and a millisecond timestamp to the caller. It keeps the thread
 * and listener so that stopSensor can unregister the listener and quit the thread. The two fields
 * hold only the most recent successful registration.
 */
package io.cloudx.sdk.internal.debugger.gesture

import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import androidx.lifecycle.LifecycleEventObserver
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.AppForeground

internal class AndroidGestureEnvironment(private val app: Application) : GestureEnvironment {

    private val logger = CXLogger.forComponent("DebuggerGesture")

    private var thread: HandlerThread? = null

    private var listener: SensorEventListener? = null

    override fun addForegroundObserver(observer: LifecycleEventObserver) {
        AppForeground.addObserver(observer)
    }

    override fun removeForegroundObserver(observer: LifecycleEventObserver) {
        AppForeground.removeObserver(observer)
    }

    override fun isForeground(): Boolean = AppForeground.isStarted()

    override fun startSensor(onReading: (zMetersPerSecond2: Float, nowMs: Long) -> Unit): Boolean {
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (sensorManager == null || accelerometer == null) {
            logger.d("No accelerometer: debugger gesture unavailable")
            return false
        }

        // Sensor callbacks are delivered on this background thread, so onReading runs off the main
        // thread.
        val handlerThread = HandlerThread("CloudX:debugger_gesture").apply { start() }
        val sensorListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // values[2] is the z axis in m/s². event.timestamp is in nanoseconds, so dividing
                // by 1,000,000 gives milliseconds; for example, 5,250,000,000 ns becomes 5,250 ms.
                onReading(event.values[2], event.timestamp / 1_000_000)
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
        }

        val registered = sensorManager.registerListener(
            sensorListener,
            accelerometer,
            SAMPLING_PERIOD_US,
            Handler(handlerThread.looper),
        )
        // After a refused registration nothing would later stop the thread, so it is quit here,
        // and the fields are left as they were.
        if (!registered) {
            handlerThread.quitSafely()
            logger.d("Accelerometer registration refused: debugger gesture unavailable")
            return false
        }

        thread = handlerThread
        listener = sensorListener
        return true
    }

    /**
     * This also runs when nothing was started: both fields are null, so only the service lookup
     * happens.
     */
    override fun stopSensor() {
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        listener?.let { sensorManager?.unregisterListener(it) }
        listener = null
        thread?.quitSafely()
        thread = null
    }

    private companion object {
        /**
         * This is passed to registerListener as the requested sampling period in microseconds;
         * 50,000 µs asks for about 20 readings per second, and the system may deliver at a
         * different rate.
         */
        const val SAMPLING_PERIOD_US = 50_000 // ~50 ms
    }
}
