/*
 * A process-wide entry point that enables the flip gesture only on registered test devices and
 * shows GestureButton on the resumed activity when the gesture fires. Every change to the
 * controller runs on the main thread. install always tears down the previous controller first, so
 * repeated calls leave at most one active.
 */
package io.cloudx.sdk.internal.debugger.gesture

import android.app.Activity
import android.app.Application
import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.AppForeground
import io.cloudx.sdk.internal.debugger.ui.DebuggerListActivity
import io.cloudx.sdk.internal.util.ThreadUtils

internal object DebuggerGesture {

    private val logger = CXLogger.forComponent("DebuggerGesture")

    private var controller: DebuggerGestureController? = null

    fun install(context: Context, testDevice: Boolean) {
        // If applicationContext is not an Application, the context itself is used; if neither is
        // one, installation is skipped without logging.
        val app = context.applicationContext as? Application ?: context as? Application ?: return
        ThreadUtils.runOnMain {
            controller?.uninstall()
            controller = null
            if (!testDevice) return@runOnMain

            logger.d("Registered test device: debugger gesture enabled")
            // lateinit lets the gesture callback refer to the controller it is created with; the
            // assignment below happens before install, so it precedes any sensor reading.
            lateinit var created: DebuggerGestureController
            val gestureController = DebuggerGestureController(AndroidGestureEnvironment(app)) {
                ThreadUtils.runOnMain {
                    // The callback is re-posted to main and rechecked because a gesture from the
                    // sensor thread can arrive after this controller stopped listening or was
                    // replaced.
                    if (created.isListening) showButton()
                }
            }
            created = gestureController
            gestureController.install(testDevice = true)
            controller = gestureController
        }
    }

    fun uninstall() {
        ThreadUtils.runOnMain {
            controller?.uninstall()
            controller = null
            GestureButton.remove()
        }
    }

    private fun showButton() {
        val activity: Activity? = AppForeground.resumedActivity()
        // Nothing is shown when no activity is resumed, when the activity is finishing, or when
        // the debugger list itself is on screen.
        if (activity == null || activity.isFinishing || activity is DebuggerListActivity) return
        GestureButton.show(activity)
    }
}
