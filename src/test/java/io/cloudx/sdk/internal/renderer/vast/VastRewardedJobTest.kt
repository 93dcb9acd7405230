/*
 * Runs the SDK end to end under Robolectric against a local AdServer that serves both the init
 * config and the ad: it initializes, loads and shows a rewarded ad, and lets VideoPageEngine play
 * the video page. The seen list records listener callbacks in the order they arrive and is shared
 * by both ads, so later checks count on its earlier contents. idleUntil is the only thing that
 * advances the main looper, so each wait must come after the call that triggers the awaited
 * callback.
 */
package io.cloudx.sdk.internal.renderer.vast

import adserver.AdServer
import android.app.Activity
import android.os.Looper
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A rewarded VAST bid, served as a wrapper, loads, plays to its end, fires its trackers and rewards. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VideoPageEngine::class])
class VastRewardedJobTest {

    /**
     * One server per test instance, started on construction and stopped after the test.
     */
    private val server = AdServer().start()

    @After
    fun stop() = server.stop()

    /**
     * Polls done, draining the main looper on each pass so posted callbacks run; the 10 ms sleep
     * gives background network work real time. After 60 seconds of wall time, check throws
     * IllegalStateException naming what.
     */
    private fun idleUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun wrapperVideoPlaysToTheEndAndRewards() {
        server.trustInThisJvm()
        // Must be set before CloudX.initialize so the SDK fetches its config from the local
        // server.
        CXDebugConfig.initServer = CXInitServer.Custom(server.configUrl)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        var initialized = false
        CloudX.initialize(host, CloudXInitializationConfiguration.builder("example-app-key").build(), object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXSdkConfiguration) { initialized = true }
            override fun onInitializationFailed(error: CloudXError) = throw AssertionError(error.formattedMessage)
        })
        idleUntil("initialize") { initialized }

        val seen = mutableListOf<String>()
        val ad = CloudX.createRewarded(host, "vast-rewarded")
        val listener = object : CloudXRewardedListener {
            override fun onAdLoaded(cloudXAd: CloudXAd) { seen += "loaded" }
            override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { seen += "load failed: ${cloudXError.formattedMessage}" }
            override fun onAdDisplayed(cloudXAd: CloudXAd) { seen += "displayed" }
            override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) { seen += "display failed" }
            override fun onAdHidden(cloudXAd: CloudXAd) { seen += "hidden" }
            override fun onAdClicked(cloudXAd: CloudXAd) { seen += "clicked" }
            override fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward) { seen += "rewarded ${reward.amount} ${reward.label}" }
        }
        ad.listener = listener
        ad.load()
        // Waits for the first callback of either kind; asserting the whole list puts a failure's
        // message in the assertion output.
        idleUntil("load") { seen.isNotEmpty() }
        assertEquals(listOf("loaded"), seen)

        ad.show(host)
        // Robolectric does not launch the started activity, so the test waits for its intent and
        // builds the screen from it.
        idleUntil("VastAdActivity") { shadowOf(host).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(VastAdActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        idleUntil("displayed") { "displayed" in seen }
        // The last started video page gets 18 events for 15 seconds (durationchange, playing, 15
        // timeupdates, ended), with the looper idled after each one.
        VideoPageEngine.play(VideoPageEngine.startedVideoPages().last(), 15) { shadowOf(Looper.getMainLooper()).idle() }
        @Suppress("DEPRECATION")
        screen.get().onBackPressed()
        idleUntil("hidden") { "hidden" in seen }

        // The reward must arrive before hidden.
        assertEquals(listOf("loaded", "displayed", "rewarded 10 coins", "hidden"), seen)
        val wanted = listOf("wrapper-impression", "impression", "wrapper-start", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete")
        // Tracker hits arrive asynchronously; containsAll ignores their order and any duplicates.
        idleUntil("trackers") { server.received(AdServer.TRACK).mapNotNull { it.param("event") }.containsAll(wanted) }
        assertTrue(server.received(AdServer.MEDIA).isNotEmpty())
        screen.pause().stop().destroy()
        ad.destroy()

        // The next ad with the same media plays it from the cache, without a second download.
        val downloads = server.received(AdServer.MEDIA).size
        val next = CloudX.createRewarded(host, "vast-rewarded")
        next.listener = listener
        next.load()
        // seen already holds four entries, so any fifth one is the next ad's load result.
        idleUntil("the next load") { seen.size > 4 }
        assertEquals("loaded", seen.last())
        // An unchanged media count means the second load made no new media request.
        assertEquals(downloads, server.received(AdServer.MEDIA).size)
        next.destroy()
    }
}
