package io.cloudx.sdk.internal.renderer.vast

import android.view.View
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import kotlinx.coroutines.CoroutineScope

// Binds createViewabilityTracker to `view`; the scope is supplied by the caller.
internal fun viewabilityTrackerFactory(view: View): (CoroutineScope) -> ViewabilityTracker =
    { scope -> createViewabilityTracker(view, scope) }
