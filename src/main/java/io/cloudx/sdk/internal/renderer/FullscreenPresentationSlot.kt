/*
 * Coordinates one fullscreen presentation at a time between a suspending show call and the
 * activity it launches. show stores the payload, bumps activePresentationId, starts the activity
 * and suspends until the dismiss flow turns true. Its finally block bumps the id again, finishes
 * the activity and clears the payload, so ids captured earlier stop matching. The activity
 * registers through onActivityCreated, which returns the id it later passes to
 * onActivityDestroyed. requestDismiss, dismissCurrent or a finishing teardown release the waiting
 * show.
 */
package io.cloudx.sdk.internal.renderer

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Owns the fullscreen presentation lifecycle slot used by renderer-backed
 * fullscreen ads.
 */
internal class FullscreenPresentationSlot<PresentationPayload : Any>(
    activityClass: Class<out Activity>,
    private val startActivity: (Context) -> Unit = { context ->
        context.startActivity(
            Intent(context, activityClass).apply {
                addFlags(launchFlagsFor(context))
            },
        )
    },
) {
    companion object {
        /**
         * An Activity context can launch into its own task, and any other context needs
         * FLAG_ACTIVITY_NEW_TASK.
         */
        fun launchFlagsFor(context: Context): Int =
            if (context is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK
    }

    var activePresentationId: Long = 0
        private set

    private var payload: PresentationPayload? = null
    private var currentActivity: WeakReference<Activity>? = null
    private var activityPresentationId: Long = -1L
    private val dismiss = MutableStateFlow(false)

    val currentPayload: PresentationPayload?
        get() = payload

    // Returns null for a different payload, or when the live activity was created under an earlier
    // presentation id.
    fun activityFor(payload: PresentationPayload): Activity? =
        if (this.payload === payload && activityPresentationId == activePresentationId) {
            currentActivity?.get()
        } else {
            null
        }

    fun dismissCurrent(): Boolean {
        if (currentActivity?.get() == null) return false
        dismiss.value = true
        return true
    }

    fun isActivePresentation(id: Long): Boolean = id == activePresentationId

    fun onActivityCreated(activity: Activity): Long {
        currentActivity = WeakReference(activity)
        activityPresentationId = activePresentationId
        return activityPresentationId
    }

    fun onActivityDestroyed(
        activity: Activity,
        presentationId: Long,
        isFinishing: Boolean,
    ): Teardown {
        val teardown = when {
            // Example: show bumps the id to 1 and the activity records 1. Finishing with id 1
            // after a dismiss request gives DISMISSED, and without one gives ABNORMAL. A
            // non-finishing destroy or an older id gives IGNORED.
            isFinishing && presentationId == activePresentationId && dismiss.value ->
                Teardown.DISMISSED
            isFinishing && presentationId == activePresentationId ->
                Teardown.ABNORMAL
            else -> Teardown.IGNORED
        }
        // Releases a pending show call once the presenting activity is finished.
        if (teardown != Teardown.IGNORED) dismiss.value = true
        // The reference is cleared only while it still points at this activity, so a newer
        // activity survives an older one's destroy.
        if (currentActivity?.get() === activity) currentActivity = null
        return teardown
    }

    fun requestDismiss() {
        dismiss.value = true
    }

    suspend fun show(context: Context, payload: PresentationPayload) {
        try {
            this.payload = payload
            dismiss.value = false
            activePresentationId += 1
            startActivity(context)
            dismiss.first { it }
        } finally {
            activePresentationId += 1
            dismiss.value = false
            currentActivity?.get()?.finish()
            this.payload = null
        }
    }

    enum class Teardown { IGNORED, DISMISSED, ABNORMAL }
}
