package io.cloudx.sdk.internal.common

import android.view.View
import kotlinx.coroutines.CoroutineScope

/**
 * Binds a tracker to this view; its work runs in the given scope.
 */
internal fun createViewabilityTracker(view: View, scope: CoroutineScope): ViewabilityTracker = ViewabilityTrackerImpl(view, scope)
