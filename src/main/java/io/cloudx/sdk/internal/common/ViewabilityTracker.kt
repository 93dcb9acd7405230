/*
 * Declares the viewability contract: flows that signal on-screen and viewable impressions, plus
 * state flows for the current viewable flag and exposure; createViewabilityTracker builds one for
 * a view in a coroutine scope.
 */
package io.cloudx.sdk.internal.common

import io.cloudx.sdk.CloudXDestroyable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import android.view.View
import kotlinx.coroutines.CoroutineScope

internal interface ViewabilityTracker : CloudXDestroyable {
    val onScreenImpression: Flow<Unit>
    val viewableImpression: Flow<Unit>
    val isViewable: StateFlow<Boolean>
    val exposure: StateFlow<ViewExposure>
}

internal fun createViewabilityTracker(view: View, scope: CoroutineScope): ViewabilityTracker = ViewabilityTrackerImpl(view, scope)
