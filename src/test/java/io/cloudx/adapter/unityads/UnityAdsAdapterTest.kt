package io.cloudx.adapter.unityads

import adserver.AdServer
import com.unity3d.ads.UnityAds
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenSdk
import io.cloudx.sdk.internal.ads.fullscreen.Recorder
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Unity Ads adapter through the library's own loading path: the config names the unityAds
 * bidder, so CloudX.initialize looks its classes up by name, checks their compatibility and runs
 * its Initializer; an interstitial whose winning bid is Unity's then loads through its factory
 * into the SDK stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class UnityAdsAdapterTest {

    @Test
    fun interstitialBidLoadsThroughTheUnityAdsAdapter() {
        // use closes the SDK even when an assertion throws.
        FullscreenSdk(JSONObject(File("src/test/resources/adapters/unityads.json").readText())).use { sdk ->
            // Started by the adapter's Initializer with the game id the config served.
            sdk.waitFor("the Unity Ads init") { UnityAds.isInitialized }
            // The game id must be the one the config served.
            assertEquals("1000001", UnityAds.gameId)

            val recorder = Recorder()
            val ad = CloudX.createInterstitial(sdk.host, "unityads-interstitial")
            ad.listener = recorder
            ad.load()
            // Any first call ends the wait, so a loadFailed is reported by the assertion below.
            sdk.waitFor("load") { recorder.calls.isNotEmpty() }

            assertEquals(listOf("loaded"), recorder.calls)
            // single() also asserts that the load sent exactly one auction request.
            val auction = sdk.server.received(AdServer.AUCTION).single()
            // The SDK was handed the winning bid's payload (bid ids are "<auction id>-<rank>").
            assertEquals(listOf("${JSONObject(auction.body).getString("id")}-1"), UnityAds.loadedBids)
        }
    }
}
