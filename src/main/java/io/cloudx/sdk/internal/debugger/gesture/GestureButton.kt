/*
 * Shows a small round button on the left edge of an activity's content FrameLayout and opens the
 * mediation debugger only when a press on it is held for the full hold time. Touch events record
 * the start and end of a press in a shared GestureButtonHold. A delayed check on the main thread
 * asks that object again before it removes the button and opens the debugger. A second delayed
 * task hides or removes the button once its visible time ends. All this state sits in
 * unsynchronized singleton fields, and remove() clears both pending tasks and the press.
 */
package io.cloudx.sdk.internal.debugger.gesture

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.FrameLayout
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXResources
import io.cloudx.sdk.internal.CXLogger
import java.lang.ref.WeakReference

/** Floating button that opens the mediation debugger after a long press. */
internal object GestureButton {

    private val logger: CloudXLogger = CXLogger.forComponent("DebuggerGesture")
    private val mainHandler = Handler(Looper.getMainLooper())
    private val hold = GestureButtonHold()

    /**
     * The reference is weak so this object does not keep an old activity's button alive; remove()
     * clears it, which lets show() add a new button.
     */
    private var current: WeakReference<View>? = null
    private var hide: Runnable? = null
    private var openCheck: Runnable? = null

    private fun Activity.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun onTouch(event: MotionEvent, activity: Activity): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                hold.onDown(SystemClock.elapsedRealtime())
                // This check runs HOLD_MS after the press and asks shouldOpen again; for example,
                // a press down at 1,000 and checked at 11,000 gives 10,000 >= 10,000, so the
                // debugger opens.
                val check = Runnable {
                    if (hold.shouldOpen(SystemClock.elapsedRealtime())) {
                        remove()
                        CloudX.showMediationDebugger(activity)
                    }
                }
                mainHandler.postDelayed(check, GestureButtonHold.HOLD_MS)
                openCheck = check
            }

            // Any release or cancel ends the gesture and removes the button, so a short tap just
            // dismisses it.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                remove()
            }
        }
        return true
    }

    /** Removes the floating button if present. */
    fun remove() {
        // Both pending tasks are cancelled so that neither can hide the button or open the
        // debugger after the button is gone.
        hide?.let { mainHandler.removeCallbacks(it) }
        openCheck?.let { mainHandler.removeCallbacks(it) }
        hide = null
        openCheck = null
        hold.onUp()
        val view = current?.get()
        current = null
        (view?.parent as? FrameLayout)?.removeView(view)
    }

    /** Adds the button for [activity]. No-op if one is already showing or the content view is not a FrameLayout. */
    fun show(activity: Activity) {
        // Only one button shows at a time; a cleared or garbage-collected reference lets a new one
        // be added.
        if (current?.get() != null) return
        val content = activity.findViewById<View>(android.R.id.content) as? FrameLayout ?: run {
            logger.d("Debugger button skipped: the content view is not a FrameLayout")
            return
        }
        val size = activity.dp(40)
        val button = Button(activity).apply {
            text = "X"
            setTextColor(Color.WHITE)
            isAllCaps = false
            typeface = Typeface.DEFAULT_BOLD
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            setPadding(0, 0, 0, 0)
            contentDescription = "CloudX Mediation Debugger"
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(activity.getColor(CloudXResources.color.cloudx_debugger_primary))
                setStroke(
                    activity.dp(2),
                    activity.getColor(CloudXResources.color.cloudx_debugger_button_outline),
                )
            }
            elevation = activity.dp(8).toFloat()
            layoutParams = FrameLayout.LayoutParams(size, size, Gravity.START or Gravity.CENTER_VERTICAL).apply {
                val margin = activity.dp(10)
                setMargins(margin, margin, margin, margin)
            }
            setOnClickListener { remove() }
            // This listener consumes every event, so the click listener runs only through the
            // performClick call on release, and both paths end in remove().
            setOnTouchListener { view, event ->
                if (event.actionMasked == MotionEvent.ACTION_UP) view.performClick()
                onTouch(event, activity)
            }
        }
        content.addView(button)
        button.startAnimation(AlphaAnimation(0f, 1f).apply { duration = 150 })
        current = WeakReference(button)

        // VISIBLE_MS (5,000) is shorter than HOLD_MS (10,000), so a press still held at that point
        // only hides the button, and the open check stays scheduled.
        val hideRunnable = Runnable {
            // Keep the button while a press is still held so the pending long-press can fire.
            if (hold.isHeld) button.visibility = View.INVISIBLE else remove()
        }
        mainHandler.postDelayed(hideRunnable, GestureButtonHold.VISIBLE_MS)
        hide = hideRunnable
    }
}
