package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * State machine behind the debugger's test-ad panel. It tracks the load/show phase, the latest
 * load result with its latency (measured from when the load was requested), and a rolling
 * event log.
 */
internal class DebuggerTestAdController(
    private val uptimeMillis: () -> Long,
) {

    /** What the panel is doing right now; drives which actions are enabled. */
    internal enum class Phase { Idle, Loading, Loaded, Showing }

    /** Latest outcome of a load. */
    internal sealed class LoadResult {
        data class Filled(
            val networkName: String,
            val networkPlacement: String?,
            val revenue: Double,
            val latencyMs: Long?,
        ) : LoadResult()

        data class Failed(
            val error: CloudXError,
            val latencyMs: Long?,
        ) : LoadResult()
    }

    /**
     * [awaitsShow] is true while a loaded ad hasn't been shown yet. Together with [phase] it
     * gates both actions ([canLoad]/[canShow]).
     */
    internal data class Status(
        val phase: Phase = Phase.Idle,
        val result: LoadResult? = null,
        val awaitsShow: Boolean = false,
        val events: List<String> = emptyList(),
    ) {
        /** Load is allowed when idle, or when loaded with nothing awaiting show. */
        val canLoad: Boolean get() = phase == Phase.Idle || (phase == Phase.Loaded && !awaitsShow)

        /** Show is allowed only for a loaded ad that awaits show. */
        val canShow: Boolean get() = phase == Phase.Loaded && awaitsShow
    }

    /**
     * Every transition goes through update, so each change is applied atomically to the latest
     * status.
     */
    private val _status = MutableStateFlow(Status())

    /** Observable panel status (observation only). */
    val status: StateFlow<Status> = _status.asStateFlow()

    // Request time of the load in flight. Internal only — never exposed to the UI.
    private var loadStartedAt: Long? = null

    /**
     * Called when the user taps Load. Marks the load as in-flight and starts the latency clock.
     * Ignored (returns false) unless [Status.canLoad], e.g. while loading or while a loaded ad is
     * awaiting show.
     */
    fun onLoadRequested(): Boolean {
        // Rejects repeated taps while loading or while a loaded ad still awaits show, so the
        // latency clock is not restarted.
        if (!_status.value.canLoad) return false
        loadStartedAt = uptimeMillis()
        // Clears the previous result so the panel shows no stale outcome while loading.
        _status.update { it.copy(phase = Phase.Loading, result = null, awaitsShow = false) }
        return true
    }

    fun onLoaded(ad: CloudXAd, awaitsShow: Boolean) {
        // Latency is null when no load was requested through onLoadRequested, or it was cleared by
        // reset or an earlier callback; e.g. started at 1000 and loaded at 1350 gives 350.
        val latencyMs = loadStartedAt?.let { uptimeMillis() - it }
        // Clearing here means a second load callback for the same request reports no latency.
        loadStartedAt = null
        _status.update { s ->
            s.copy(
                phase = Phase.Loaded,
                result = LoadResult.Filled(ad.networkName, ad.networkPlacement, ad.revenue, latencyMs),
                awaitsShow = awaitsShow,
                events = s.events.prepend(
                    "Loaded from ${ad.networkName}" + (latencyMs?.let { " in $it ms" } ?: ""),
                ),
            )
        }
    }

    fun onLoadFailed(error: CloudXError) {
        // Same latency rule as onLoaded: null without a pending request start.
        val latencyMs = loadStartedAt?.let { uptimeMillis() - it }
        loadStartedAt = null
        _status.update { s ->
            s.copy(
                phase = Phase.Idle,
                result = LoadResult.Failed(error, latencyMs),
                awaitsShow = false,
                events = s.events.prepend("Load failed: ${error.code.name}"),
            )
        }
    }

    /** Called when the user taps Show. Ignored unless [Status.canShow]. True if show began. */
    fun onShowRequested(): Boolean {
        // Clearing awaitsShow stops a second show of the same ad; after Showing, a new load is
        // possible only once a callback returns to Idle.
        if (!_status.value.canShow) return false
        _status.update { s ->
            s.copy(phase = Phase.Showing, awaitsShow = false, events = s.events.prepend("Show requested"))
        }
        return true
    }

    /**
     * The failed ad is not re-offered: awaitsShow was already cleared by onShowRequested, and the
     * last result is kept.
     */
    fun onDisplayFailed(error: CloudXError) = _status.update { s ->
        s.copy(
            phase = Phase.Idle,
            events = s.events.prepend("Display failed: ${error.code.name}"),
        )
    }

    fun onDisplayed() = event("Displayed")

    fun onClicked() = event("Clicked")

    fun onRewarded(reward: CloudXReward) = event("Rewarded ${reward.amount} ${reward.label}")

    /** Dismissed: returns to Idle. */
    fun onHidden() =
        _status.update { s -> s.copy(phase = Phase.Idle, events = s.events.prepend("Hidden")) }

    /**
     * Expiry only logs; phase and awaitsShow stay as they were.
     */
    fun onExpired() = event("Expired")

    // Informational only: these don't change the load/show phase.
    fun onExpanded() = event("Expanded")

    fun onCollapsed() = event("Collapsed")

    /** Clears all state. */
    fun reset() {
        loadStartedAt = null
        // Replacing the value outright also drops the event log and any result.
        _status.value = Status()
    }

    private fun event(message: String) = _status.update { it.copy(events = it.events.prepend(message)) }

    // Newest first, capped at MAX_EVENTS entries.
    private fun List<String>.prepend(message: String): List<String> =
        (listOf(message) + this).take(MAX_EVENTS)

    companion object {
        // Older entries beyond this count are dropped from the tail of the log.
        const val MAX_EVENTS = 10
    }
}
