package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXErrorCode
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which loader an interstitial load takes: the CloudX auction, or the orchestrator of its load plan. */
@RunWith(RobolectricTestRunner::class)
class LoadPlanRouterTest {

    private val host = MediatorTestHost("src/test/resources/mediator/routing.json")

    @After
    fun tearDown() = host.close()

    private fun List<JSONObject>.forAdUnit(adUnitId: String) =
        filter { it.getJSONObject("auction").getString("adUnitId") == adUnitId }

    @Test
    fun adUnitWithoutPlanGoesStraightToTheCloudXAuction() {
        val (_, events) = host.load("direct")

        assertEquals("cloudx", checkNotNull(events.loaded) { "${events.loadError}" }.mediatorName)
        assertEquals(1, host.auctionsFor("direct").size)
        // An orchestration would have posted its start event before the load answered; allow for the post.
        Thread.sleep(500)
        assertTrue(host.events(START).forAdUnit("direct").isEmpty())
    }

    @Test
    fun mediatorThatIsNotInstalledFailsItsAttemptAndTheCloudXStepIsSelected() {
        val (_, events) = host.load("absent-then-cloudx")

        assertEquals("cloudx", checkNotNull(events.loaded) { "${events.loadError}" }.mediatorName)
        assertEquals(1, host.auctionsFor("absent-then-cloudx").size)
        runMainUntil("both mediator attempts") { host.events(ATTEMPT).forAdUnit("absent-then-cloudx").size == 2 }
        val (failed, served) = host.events(ATTEMPT).forAdUnit("absent-then-cloudx").partition { it.has("errorCode") }
        // The absent mediator has no factory: its attempt fails without loading anything.
        assertEquals("applovin", failed.single().getJSONObject("auction").getString("mediatorName"))
        assertEquals(CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.code, failed.single().getInt("errorCode"))
        assertEquals(1, served.size)
    }

    private companion object {
        const val START = "sdkOrchestrationStartEndpointURL"
        const val ATTEMPT = "sdkMediatorAttemptEndpointURL"
    }
}
