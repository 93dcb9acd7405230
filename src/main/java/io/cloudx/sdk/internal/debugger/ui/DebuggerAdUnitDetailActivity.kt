/*
 * Shows one ad unit's settings and lets the user load a test ad for it, and show it for showable
 * formats. The ad unit is looked up by the id from the launching intent. onSnapshot swaps the
 * test-ad driver only when the ad unit instance changes, and rows builds the test-ad section
 * followed by the unit's config and feature flags. The controller holds the test ad's phase,
 * result and events. While the screen is started, each status emission triggers a rerender, so
 * rows reads the current controller value.
 */
package io.cloudx.sdk.internal.debugger.ui

import android.os.SystemClock

import androidx.lifecycle.lifecycleScope

import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.DebuggerTestAdController
import io.cloudx.sdk.internal.debugger.DebuggerTestAdDriver
import io.cloudx.sdk.internal.debugger.formatLabel

import java.util.Locale

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Detail view for one ad unit, shown from the Ad Units list. */
internal class DebuggerAdUnitDetailActivity : DebuggerListActivity() {

    /**
     * Read from the intent on each access; if the extra is missing it is null, no ad unit matches,
     * and rows falls back to the "no longer part of this session" message.
     */
    private val adUnitId: String? get() = intent.getStringExtra(EXTRA_AD_UNIT_ID)

    private var driver: DebuggerTestAdDriver? = null
    private var statusJob: Job? = null

    // Tracks the test ad of this ad unit; every status change re-renders the list. The Load and
    // Show rows stay visible but lose their click action while the controller says they can't run.
    private val controller = DebuggerTestAdController { SystemClock.uptimeMillis() }

    override fun screenTitle(snapshot: DebuggerSnapshot?): String =
        snapshot?.adUnits?.firstOrNull { it.id == adUnitId }?.name ?: "Ad Unit"

    override fun onSnapshot(snapshot: DebuggerSnapshot) {
        val adUnit = snapshot.adUnits.firstOrNull { it.id == adUnitId }
        // The existing driver is kept when the snapshot holds the very same ad unit instance, so a
        // running test ad survives unrelated snapshots. A new instance destroys the old driver,
        // and a missing unit leaves driver null, which drops the TEST AD section.
        driver = replaceTestAdDriver(driver, adUnit) { unit ->
            DebuggerTestAdDriver(this, unit, footer, controller)
        }
    }

    override fun onStart() {
        super.onStart()
        // Collects only between onStart and onStop, so a stopped screen does not rerender on
        // status changes.
        statusJob = lifecycleScope.launch {
            controller.status.collect { rerender() }
        }
    }

    override fun onStop() {
        // Cancelled before super.onStop; a later onStart launches a fresh collector.
        statusJob?.cancel()
        statusJob = null
        super.onStop()
    }

    override fun onDestroy() {
        // The driver is destroyed only here, not in onStop, so it outlives the screen being
        // stopped.
        driver?.destroy()
        driver = null
        super.onDestroy()
    }

    private fun testAdRows(): List<DebuggerRow> = buildList {
        val driver = driver ?: return@buildList
        val status = controller.status.value
        add(section("TEST AD"))
        // Idle reads "Tap to load" until a result exists, then "Tap to load again". Loaded reads
        // "Loaded" only while a show is still awaited, and otherwise offers another load.
        val loadValue = when (status.phase) {
            DebuggerTestAdController.Phase.Idle ->
                if (status.result == null) "Tap to load" else "Tap to load again"
            DebuggerTestAdController.Phase.Loading -> "Loading"
            DebuggerTestAdController.Phase.Loaded ->
                if (status.awaitsShow) "Loaded" else "Tap to load again"
            DebuggerTestAdController.Phase.Showing -> "Showing"
        }
        // Renderability is checked first, so a non-renderable driver gets the publisher-layout
        // hint even if it is also showable.
        val loadHint = when {
            !driver.isRenderable ->
                "Loads as the app would. Native ads need a publisher layout, so the fill is reported but not rendered."
            driver.isShowable -> "Loads as the app would; Show puts the ad over this screen."
            else -> "Loads as the app would; the ad renders below the list."
        }
        add(
            DebuggerRow.Detail(
                "Load",
                loadValue,
                loadHint,
                onClick = if (status.canLoad) ({ driver.load() }) else null,
            ),
        )
        // Only showable drivers get a Show row; in the Idle or Loading phase it reads "Not
        // loaded".
        if (driver.isShowable) {
            val showValue = when (status.phase) {
                DebuggerTestAdController.Phase.Loaded -> "Ready"
                DebuggerTestAdController.Phase.Showing -> "Showing"
                else -> "Not loaded"
            }
            add(
                DebuggerRow.Detail(
                    "Show",
                    showValue,
                    onClick = if (status.canShow) ({ driver.show(this@DebuggerAdUnitDetailActivity) }) else null,
                ),
            )
        }
        when (val result = status.result) {
            is DebuggerTestAdController.LoadResult.Filled -> {
                add(detail("Winning Bidder", result.networkName, DebuggerRow.Status.Ok))
                // Locale.US keeps a dot as the decimal separator whatever the device locale, so a
                // revenue of 0.5 prints as "0.5000".
                add(detail("Price (USD)", String.format(Locale.US, "%.4f", result.revenue)))
                add(detail("Load Latency", result.latencyMs?.let { "$it ms" }))
                add(detail("Network Placement", result.networkPlacement))
            }
            is DebuggerTestAdController.LoadResult.Failed -> {
                add(
                    DebuggerRow.Detail(
                        "Load Failed",
                        subtitle = result.error.formattedMessage,
                        tone = DebuggerRow.Tone.Error,
                        status = DebuggerRow.Status.Error,
                    ),
                )
                add(detail("Load Latency", result.latencyMs?.let { "$it ms" }))
            }
            null -> Unit
        }
        // Events keep the order status.events holds them in, under a heading that appears only
        // when there is at least one.
        if (status.events.isNotEmpty()) {
            add(section("EVENTS (NEWEST FIRST)"))
            for (event in status.events) {
                add(DebuggerRow.Detail(event))
            }
        }
    }

    /**
     * An id absent from the current snapshot collapses the screen to one centered message instead
     * of the test-ad and config sections.
     */
    override fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow> {
        val adUnit = snapshot.adUnits.firstOrNull { it.id == adUnitId }
            ?: return listOf(DebuggerRow.Centered("Ad unit $adUnitId is no longer part of this session."))
        val items = buildList {
            addAll(testAdRows())
            add(section("INFO"))
            add(detail("ID", adUnit.id))
            add(detail("Name", adUnit.name))
            add(detail("Ad Format", adUnit.formatLabel()))
            add(section("TIMEOUTS"))
            add(detail("Bid Response Timeout", "${adUnit.bidResponseTimeoutMillis} ms"))
            add(detail("Adapter Load Timeout", "${adUnit.adapterLoadTimeoutMillis} ms"))
            add(detail("Bid Request Max Retries", "${adUnit.bidRequestMaxRetries}"))
            // Only Interstitial, AppOpen and Rewarded units have this timeout, so the row is
            // absent for AdView and Native.
            showConfirmationTimeoutMillisOrNull(adUnit)?.let { add(detail("Show Confirmation Timeout", "$it ms")) }
            if (adUnit is Config.AdUnit.AdView) {
                add(detail("Refresh Rate", "${adUnit.refreshRateMillis} ms"))
                add(detail("Auto Refresh Disabled", yesNo(adUnit.autoRefreshDisabled)))
            }

            add(section("FEATURES"))
            // There may be no features entry for this id; each flag then reaches yesNo or detail
            // as null.
            val features = snapshot.adUnitFeatures[adUnit.id]
            add(detail("Arbiter Enabled", yesNo(features?.arbiterEnabled)))
            buildPostBidEnabledRow(features?.postBidEnabled)?.let { add(it) }
            add(detail("Ad Cache Enabled", yesNo(features?.adCacheEnabled)))
            add(detail("Preload Enabled", yesNo(features?.preloadEnabled)))
            // A null TTL, or no features entry at all, shows "Format default".
            add(detail("Cache TTL", features?.cacheTtlMs?.let { "$it ms" } ?: "Format default"))
            add(detail("Max Concurrent Loads", features?.let { "${it.maxConcurrentLoads}" }))
        }
        return items
    }

    companion object {
        const val EXTRA_AD_UNIT_ID = "io.cloudx.sdk.debugger.AD_UNIT_ID"
    }
}
