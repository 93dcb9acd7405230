/*
 * Loads, shows and closes interstitial, rewarded and app-open ads through the public CloudX
 * factories. It also checks the failure paths: no bid, a silent auction, an expired bid and show
 * before load. start builds a FullscreenSdk from the given settings and keeps it for tearDown, and
 * a Recorder listener collects the callback names in order. loadShowAndClose runs the usual
 * sequence: load and wait, show, wait for the ad screen activity and its display, advance the
 * clock, press back, wait for the hide, then take the screen controller down.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAd
import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import io.cloudx.sdk.internal.renderer.vast.VideoPageEngine

/**
 * Interstitial, rewarded and app-open ads through CloudX, against the ad-server stand-in;
 * [VideoPageEngine] finishes the WebView's page loads as the engine would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VideoPageEngine::class])
class FullscreenAdsTest {

    private var sdk: FullscreenSdk? = null

    @After
    fun tearDown() {
        sdk?.close()
    }

    /**
     * Settings default to FullscreenSdk.defaultSettings(). Tests that need other settings edit the
     * object it returns and pass that in.
     */
    private fun start(settings: JSONObject = FullscreenSdk.defaultSettings()) =
        FullscreenSdk(settings).also { sdk = it }

    /** Loads [ad], shows it, lets the close become possible and closes the ad screen with back. */
    private fun FullscreenSdk.loadShowAndClose(ad: CloudXFullscreenAd<*>, recorder: Recorder, closeAfterMs: Long = 31_000) {
        ad.load()
        waitFor("load") { recorder.calls.isNotEmpty() }
        // Exactly one callback must have arrived by now, so a caller that reuses a recorder has to
        // clear it first.
        assertEquals(listOf("loaded"), recorder.calls)
        assertTrue(ad.isAdReady)
        ad.show(host, "home")
        val screen = waitForScreen()
        waitFor("display") { "displayed" in recorder.calls }
        // By default 31 s of clock time passes before the back press, far more than the 1 s the
        // unearned-reward test allows.
        advance(closeAfterMs)
        @Suppress("DEPRECATION")
        screen.get().onBackPressed()
        // The wait also ends on displayFailed, so a failed show surfaces in the caller's assert
        // rather than as a timeout.
        waitFor("hide") { "hidden" in recorder.calls || "displayFailed" in recorder.calls }
        // Takes the screen activity through the rest of its lifecycle so it is torn down before
        // the caller continues.
        screen.pause().stop().destroy()
    }

    private fun FullscreenSdk.waitForScreen(): ActivityController<android.app.Activity> {
        var screen: ActivityController<android.app.Activity>? = null
        // startAdScreen is retried on each poll. The assignment inside the condition keeps the
        // controller from the poll that found it.
        waitFor("the ad screen") { screen = startAdScreen(); screen != null }
        return screen!!
    }

    @Test
    fun interstitialLoadsShowsImpressesAndCloses() {
        val sdk = start()
        val recorder = Recorder()
        var revenue = 0
        val ad = CloudX.createInterstitial(sdk.host, "interstitial")
        ad.listener = recorder
        // Each revenue callback counts once, and one shown ad must give exactly one.
        ad.revenueListener = CloudXAdRevenueListener { revenue++ }
        sdk.loadShowAndClose(ad, recorder)
        assertEquals(listOf("loaded", "displayed", "hidden"), recorder.calls)
        assertEquals(1, revenue)
        assertFalse(ad.isAdReady)
        // One load means one auction: the show must not start another.
        assertEquals(1, sdk.server.received(adserver.AdServer.AUCTION).size)
    }

    @Test
    fun rewardedDeliversTheRewardBeforeTheHide() {
        val sdk = start()
        val recorder = Recorder()
        val ad = CloudX.createRewarded(sdk.host, "rewarded")
        ad.listener = recorder
        sdk.loadShowAndClose(ad, recorder)
        assertEquals(listOf("loaded", "displayed", "rewarded", "hidden"), recorder.calls)
        // The amount and label are the reward that the ad unit is served with.
        assertEquals(10, recorder.reward!!.amount)
        assertEquals("coins", recorder.reward!!.label)
    }

    @Test
    fun appOpenShowsThroughTheInterstitialRenderer() {
        val sdk = start()
        val recorder = Recorder()
        val ad = CloudX.createAppOpen(sdk.host, "appopen")
        ad.listener = recorder
        sdk.loadShowAndClose(ad, recorder)
        assertEquals(listOf("loaded", "displayed", "hidden"), recorder.calls)
    }

    @Test
    fun rewardedClosedBeforeItIsEarnedGrantsNoReward() {
        val sdk = start()
        val recorder = Recorder()
        val ad = CloudX.createRewarded(sdk.host, "rewarded")
        ad.listener = recorder
        ad.load()
        sdk.waitFor("load") { recorder.calls.isNotEmpty() }
        ad.show(sdk.host, "home")
        val screen = sdk.waitForScreen()
        sdk.waitFor("display") { "displayed" in recorder.calls }
        // Only 1 s of clock time passes, far short of the 31 s that loadShowAndClose allows before
        // its back press.
        sdk.advance(1_000)
        // Back does nothing while the reward is not yet earned; the screen is then closed anyway.
        @Suppress("DEPRECATION")
        screen.get().onBackPressed()
        sdk.advance(1_000)
        // After the back press and another second, neither a reward nor a hide has been reported.
        assertEquals(listOf("loaded", "displayed"), recorder.calls)
        screen.get().finish()
        screen.pause().stop().destroy()
        // The hide must follow the screen's destruction, still with no reward before it.
        sdk.waitFor("hide") { "hidden" in recorder.calls }
        assertEquals(listOf("loaded", "displayed", "hidden"), recorder.calls)
    }

    @Test
    fun appOpenFromANetworkWithoutAppOpenAdsShowsThroughItsInterstitialAdapter() {
        val settings = FullscreenSdk.defaultSettings()
        // Adds a unityAds bidder with its init data, and an appopen unit whose only bidder is that
        // network with the given placement id.
        settings.getJSONArray("bidders").put(JSONObject().put("networkName", "unityAds").put("initData", JSONObject().put("game_id", "1000001")))
        settings.getJSONArray("adUnits").put(JSONObject().put("id", "unity-appopen").put("format", "appopen")
            .put("bidders", org.json.JSONArray().put(JSONObject().put("network", "unityAds").put("placementId", "AppOpen_Android"))))
        val sdk = start(settings)
        val recorder = Recorder()
        val ad = CloudX.createAppOpen(sdk.host, "unity-appopen")
        ad.listener = recorder
        ad.load()
        sdk.waitFor("load") { recorder.calls.isNotEmpty() }
        assertEquals(listOf("loaded"), recorder.calls)
        ad.show(sdk.host, "home")
        // No screen is driven here. The wait also ends on displayFailed, and the assert below
        // requires the hide.
        sdk.waitFor("hide") { "hidden" in recorder.calls || "displayFailed" in recorder.calls }
        assertEquals(listOf("loaded", "displayed", "hidden"), recorder.calls)
    }

    @Test
    fun auctionWithoutABidFailsTheLoad() {
        val sdk = start()
        val recorder = Recorder()
        val ad = CloudX.createInterstitial(sdk.host, "nobid")
        ad.listener = recorder
        ad.load()
        sdk.waitFor("load failure") { recorder.calls.isNotEmpty() }
        assertEquals(listOf("loadFailed"), recorder.calls)
        // The "nobid" unit gets no bid, which must come back as NO_FILL with the ad left unready.
        assertEquals(CloudXErrorCode.NO_FILL, recorder.error!!.code)
        assertFalse(ad.isAdReady)
    }

    @Test
    fun auctionThatDoesNotAnswerInTimeFailsTheLoad() {
        // A socket bound to a free local port is never read from, so the auction request gets no
        // answer; use closes it afterwards.
        ServerSocket(0).use { silent ->
            val settings = FullscreenSdk.defaultSettings()
            // Replaces config with only the auction endpoint, pointed at that socket.
            settings.put("config", JSONObject().put("auctionEndpointURL", "http://127.0.0.1:${silent.localPort}/auction"))
            val units = settings.getJSONArray("adUnits")
            // The 500 ms bid timeout goes on the first ad unit, which the load below expects to be
            // the "interstitial" one.
            units.getJSONObject(0).put("bidResponseTimeoutMs", 500)
            val sdk = start(settings)
            val recorder = Recorder()
            val ad = CloudX.createInterstitial(sdk.host, "interstitial")
            ad.listener = recorder
            ad.load()
            // A 30 s limit leaves room for the timeout path, and only the fact that some error
            // came back is checked.
            sdk.waitFor("load failure", timeoutMs = 30_000) { recorder.calls.isNotEmpty() }
            assertEquals(listOf("loadFailed"), recorder.calls)
            assertNotNull(recorder.error)
        }
    }

    @Test
    fun anAdShownPastItsBidDeadlineFailsAndTheNextLoadShows() {
        val sdk = start()
        val recorder = Recorder()
        val ad = CloudX.createInterstitial(sdk.host, "interstitial")
        ad.listener = recorder
        ad.load()
        sdk.waitFor("load") { recorder.calls.isNotEmpty() }
        // The deadline passes before the held ad's expiry timer gets to run.
        ShadowSystemClock.advanceBy(java.time.Duration.ofHours(2))
        ad.show(sdk.host, "home")
        sdk.waitFor("the failed show") { "displayFailed" in recorder.calls }
        // Showing past the deadline must fail with ADAPTER_AD_EXPIRED.
        assertEquals(CloudXErrorCode.ADAPTER_AD_EXPIRED, recorder.error?.code)
        // Cleared because loadShowAndClose asserts that the calls are exactly "loaded" after its
        // load.
        recorder.calls.clear()
        // The same ad object loads again, and the new load shows normally.
        sdk.loadShowAndClose(ad, recorder)
        assertEquals(listOf("loaded", "displayed", "hidden"), recorder.calls)
    }

    @Test
    fun showBeforeLoadFailsTheDisplay() {
        val sdk = start()
        val recorder = Recorder()
        val ad = CloudX.createInterstitial(sdk.host, "interstitial")
        ad.listener = recorder
        sdk.waitFor("the ad unit") { true }
        ad.show(sdk.host, "home")
        sdk.waitFor("display failure") { recorder.calls.isNotEmpty() }
        assertEquals(listOf("displayFailed"), recorder.calls)
        assertEquals(CloudXErrorCode.AD_NOT_READY, recorder.error!!.code)
        // No activity was started, so the failed show never opened an ad screen.
        assertEquals(null, org.robolectric.Shadows.shadowOf(sdk.host).nextStartedActivity)
    }
}
