/*
 * Loads the "mediated-interstitial" unit through MediatorTestHost, whose load returns the ad and a
 * record of its events. It then checks the mediator metadata, shows the ad and waits for the
 * mediator attempt event posted to the server.
 */
package io.cloudx.sdk.internal.mediator

import adserver.AdServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An interstitial whose load plan names the `admob` mediator loads and shows through it. */
@RunWith(RobolectricTestRunner::class)
class MediatedInterstitialTest {

    private val host = MediatorTestHost(AdServer.DEFAULT_SETTINGS)

    @After
    fun tearDown() = host.close()

    @Test
    fun loadsAndShowsThroughTheAdMobMediator() {
        val (ad, events) = host.load("mediated-interstitial")

        // Fails with the load error's formatted message when nothing loaded.
        val loaded = checkNotNull(events.loaded) { "load failed: ${events.loadError?.formattedMessage}" }
        assertEquals("admob", loaded.mediatorName)
        assertEquals("ca-app-pub-0000000000000000/0000000000", loaded.mediatorAdUnitId)
        assertEquals("AdMob Network", loaded.networkName)
        // The plan has no CloudX step, so no auction is run for the ad unit.
        assertTrue(host.auctionsFor("mediated-interstitial").isEmpty())

        ad.show(host.activity)
        runMainUntil("hide") { "hidden" in events.names }
        assertEquals(listOf("loaded", "displayed", "hidden"), events.names)
        // Waited for on its own after the hide, and exactly one attempt event must arrive.
        runMainUntil("mediator attempt event") { host.events(ATTEMPT).isNotEmpty() }
        val attempt = host.events(ATTEMPT).single()
        assertEquals("admob", attempt.getJSONObject("auction").getString("mediatorName"))
    }

    private companion object {
        /**
         * The config key that names the endpoint whose received events are read.
         */
        const val ATTEMPT = "sdkMediatorAttemptEndpointURL"
    }
}
