package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.renderer.vast.VideoPageEngine
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Which loader an interstitial load takes: without a load plan the CloudX auction, with one the
 * orchestrator, which tries the plan's mediators and falls back to its CloudX step when a named
 * mediator is not installed. The CloudX loads render MRAID pages, whose loads [VideoPageEngine]
 * finishes as the WebView engine would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VideoPageEngine::class])
class LoadPlanRouterTest {

    /**
     * Each test gets its own routing config under its own app key.
     */
    private val host = MediatorTestHost("src/test/resources/mediator/routing.json", "mediator-routing-key")

    @After
    fun tearDown() = host.close()

    /**
     * Events are matched to an ad unit through the adUnitId inside their auction object.
     */
    private fun List<JSONObject>.forAdUnit(adUnitId: String) =
        filter { it.getJSONObject("auction").getString("adUnitId") == adUnitId }

    @Test
    fun routesEachLoadByItsAdUnitsLoadPlan() {
        // No plan: straight to the CloudX auction, no orchestration.
        host.load("direct")
        assertEquals(1, host.auctionsFor("direct").size)

        // A plan whose first mediator is not installed: its attempt fails without a load, and the
        // plan's CloudX step runs the auction.
        host.load("absent-then-cloudx")
        assertEquals(1, host.auctionsFor("absent-then-cloudx").size)
        // A lambda, so each call reads the events received so far.
        val failed = {
            host.events(ATTEMPT).forAdUnit("absent-then-cloudx")
                .filter { it.getJSONObject("auction").optString("mediatorName") == "applovin" }
        }
        // The attempt event arrives after the load returns, so the main looper runs until it
        // appears.
        runMainUntil("the absent mediator's attempt") { failed().isNotEmpty() }
        assertEquals(CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.code, failed().single().getInt("errorCode"))

        // Only the planned load started an orchestration.
        assertEquals(listOf("absent-then-cloudx"), host.events(START).map { it.getJSONObject("auction").getString("adUnitId") })
        // The direct load has no plan, so it records no mediator attempts.
        assertTrue(host.events(ATTEMPT).forAdUnit("direct").isEmpty())
    }

    private companion object {
        /**
         * Event endpoint names, as the config keys name them.
         */
        const val START = "sdkOrchestrationStartEndpointURL"
        const val ATTEMPT = "sdkMediatorAttemptEndpointURL"
    }
}
