/*
 * Collects a fullscreen ad wrapper's event flow by passing every emitted event to one
 * FullscreenEventCollector built from the caller's show state. The Ref holders and deferreds are
 * handed over as they are, so the caller and the collector share the same flags and completion
 * signals.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

internal suspend fun <Wrapper : FullscreenAdWrapper<WrapperEvent>, WrapperEvent> collectFullscreenEvents(
    ad: FullscreenAdWrapper<WrapperEvent>,
    manager: FullscreenAdManager<Wrapper, WrapperEvent>,
    displayed: CompletableDeferred<Unit>,
    loadedAd: LoadedAd<Wrapper>,
    onSeen: (() -> Unit)?,
    adActivityLeftBeforeShow: Ref.BooleanRef,
    terminalHandled: Ref.BooleanRef,
    impressed: Ref.BooleanRef,
    activity: Activity,
    done: CompletableDeferred<Unit>,
    stallJob: Ref.ObjectRef<Job?>,
    coroutineScope: CoroutineScope,
    stallMs: Long,
    showAd: CloudXAd,
    recoverable: Boolean,
    recoveryOffByCache: Boolean,
    end: Ref.ObjectRef<Job?>,
) {
    // Since event is a SharedFlow, this collect never returns on its own; it suspends until the
    // calling coroutine is cancelled.
    ad.event.collect(
        FullscreenEventCollector(
            manager, displayed, loadedAd, onSeen, adActivityLeftBeforeShow,
            terminalHandled, impressed, activity, done, stallJob,
            coroutineScope, stallMs, showAd, recoverable, recoveryOffByCache, end,
        )
    )
}
