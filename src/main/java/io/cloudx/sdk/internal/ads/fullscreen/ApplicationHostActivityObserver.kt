/*
 * Connects Android's process-wide activity lifecycle callbacks to a new AdActivityDeparture for
 * each watch call, and turns its results into the caller's two callbacks. Only create, destroy and
 * resume events are forwarded; the other events are ignored. The returned handle unregisters the
 * callbacks, so tracking runs from this call until it is closed.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Observes the host app through [Application.ActivityLifecycleCallbacks], which are
 * dispatched process-wide, so [AdActivityDeparture] sees every activity of the process.
 */
internal object ApplicationHostActivityObserver : HostActivityObserver {

    override fun watch(
        activity: Activity,
        onAdActivityLeftForeground: () -> Unit,
        onAdActivityReturnedToForeground: () -> Unit,
    ): AutoCloseable {
        val application = activity.application
        // The multi-window check's cast to Activity holds because these callbacks only ever pass
        // Activity instances.
        val departure = AdActivityDeparture(
            host = activity,
            inMultiWindow = { (it as Activity).isInMultiWindowMode },
        )
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) = departure.onCreated(a)

            override fun onActivityDestroyed(a: Activity) =
                departure.onDestroyed(a, a.isChangingConfigurations, a.isFinishing)

            // A resume reporting NONE does nothing; each other result invokes exactly one of the
            // two callbacks.
            override fun onActivityResumed(resumed: Activity) = when (departure.onResumed(resumed)) {
                AdActivityTransition.LEFT_FOREGROUND -> onAdActivityLeftForeground()
                AdActivityTransition.RETURNED_TO_FOREGROUND -> onAdActivityReturnedToForeground()
                AdActivityTransition.NONE -> Unit
            }

            override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}

            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
        }

        // Registering before returning means every activity created after this call is recorded.
        application.registerActivityLifecycleCallbacks(callbacks)
        return AutoCloseable { application.unregisterActivityLifecycleCallbacks(callbacks) }
    }
}
