/*
 * Loads and shows one rewarded ad for the "moloco-rewarded" unit. A Recorder serves as the
 * listener and keeps the callback names in order, together with the last error and the reward.
 */
package io.cloudx.adapter.moloco

import adserver.AdServer
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenSdk
import io.cloudx.sdk.internal.ads.fullscreen.Recorder
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Moloco: the library finds the Moloco adapter by class name, checks it, initializes the
 * Moloco SDK with the config's app key and loads the rewarded ad whose bid Moloco won from that bid.
 */
@RunWith(RobolectricTestRunner::class)
class MolocoAdapterTest {

    private var sdk: FullscreenSdk? = null

    @After
    fun tearDown() {
        sdk?.close()
    }

    @Test
    fun rewardedBidWonByMolocoLoadsShowsAndRewardsBeforeTheHide() {
        val sdk = FullscreenSdk(JSONObject(File(AdServer.DEFAULT_SETTINGS).readText())).also { this.sdk = it }
        val recorder = Recorder()
        val ad = CloudX.createRewarded(sdk.host, "moloco-rewarded")
        ad.listener = recorder
        ad.load()
        sdk.waitFor("the load") { recorder.calls.isNotEmpty() }
        // The recorder's error message is the assertion message, so a failed load explains itself.
        assertEquals(recorder.error?.formattedMessage, listOf("loaded"), recorder.calls)

        ad.show(sdk.host, "home")
        // The wait ends on either outcome of the show, so a display failure stops it at once. The
        // next assert then requires the hide, with the reward before it.
        sdk.waitFor("the hide") { "hidden" in recorder.calls || "displayFailed" in recorder.calls }
        assertEquals(listOf("loaded", "displayed", "rewarded", "hidden"), recorder.calls)
        assertEquals(10, recorder.reward!!.amount)
        // Once shown, the ad is no longer ready.
        assertFalse(ad.isAdReady)
    }
}
