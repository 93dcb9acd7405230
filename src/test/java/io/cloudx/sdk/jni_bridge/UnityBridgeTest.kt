/*
 * Drives UnityBridge the way a Unity game does: static calls that pass JSON strings, with
 * UnityPlayer.currentActivity standing in for the engine's current activity. Each test gets a
 * fresh AdServer, which serves as the init config source. The tests cover the full initialize,
 * load and show path including placement; how pending extra-parameter JSON is handled; the
 * arbiter's answer to unusable bid lists; and the refusal of malformed revenue JSON. Listener
 * callbacks append to a CopyOnWriteArrayList, which waitFor polls.
 */
package io.cloudx.sdk.jni_bridge

import adserver.AdServer
import android.app.Activity
import android.os.Looper
import com.unity3d.player.UnityPlayer
import example.waitFor
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.renderer.vast.VideoPageEngine
import io.cloudx.sdk.internal.testing.CXInitServer
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The bridge as the Unity game drives it: static calls, the engine's current Activity, JSON strings. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VideoPageEngine::class])
class UnityBridgeTest {

    private lateinit var server: AdServer
    /**
     * Thread-safe because callbacks may be appended on other threads while waitFor reads the list.
     */
    private val events = CopyOnWriteArrayList<String>()

    /**
     * The init server and the current activity must both be in place before any bridge call.
     */
    @Before
    fun setUp() {
        server = AdServer().start()
        CXDebugConfig.initServer = CXInitServer.Custom(server.configUrl)
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Deinitializes before stopping the server and clears the activity, so no SDK state or
     * activity carries into the next test.
     */
    @After
    fun tearDown() {
        CXDebugConfig.deinitialize()
        UnityPlayer.currentActivity = null
        server.stop()
    }

    /**
     * The extra-parameter setters take effect only once the main looper runs, which is why that
     * test idles before asserting.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Passed to loadInterstitial; no test checks its entries.
     */
    private val revenue = CloudXAdRevenueListener { events += "revenue ${it.adUnitId}" }

    @Test
    fun gameInitializesThenLoadsAndShowsAnInterstitialWithItsPlacement() {
        UnityBridge.initialize("example-app-key", "unity-test", object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXSdkConfiguration) { events += "initialized" }
            override fun onInitializationFailed(error: CloudXError) { events += "init failed ${error.code}" }
        })
        // The "init" prefix matches both "initialized" and "init failed", so a failure ends the
        // wait too.
        waitFor("initialize") { events.any { it.startsWith("init") } }
        assertEquals("initialized", events.first())
        assertTrue(UnityBridge.isInitialized())

        var shown: CloudXAd? = null
        UnityBridge.loadInterstitial("interstitial", object : CloudXInterstitialListener {
            override fun onAdLoaded(cloudXAd: CloudXAd) { events += "loaded" }
            override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { events += "load failed ${cloudXError.code}" }
            override fun onAdDisplayed(cloudXAd: CloudXAd) { shown = cloudXAd }
            override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) { events += "display failed ${cloudXError.code}" }
            override fun onAdHidden(cloudXAd: CloudXAd) {}
            override fun onAdClicked(cloudXAd: CloudXAd) {}
        }, revenue)
        // The "load" prefix catches both outcomes; the next line then requires success.
        waitFor("interstitial load") { events.any { it.startsWith("load") } }
        assertEquals("loaded", events.last())
        assertTrue(UnityBridge.isInterstitialReady("interstitial"))

        // The game passes customData before placement; the ad reports the placement it was shown for.
        UnityBridge.showInterstitial("interstitial", "custom-data", "level-end")
        // The bridge shows the ad on UnityPlayer.currentActivity, so the started intent is found
        // on that activity's shadow.
        val host = shadowOf(UnityPlayer.currentActivity)
        // Also stops on display failure, so a failed show does not run into the waitFor timeout.
        waitFor("ad screen") { host.peekNextStartedActivity() != null || events.any { it.startsWith("display failed") } }
        @Suppress("UNCHECKED_CAST")
        val intent = host.nextStartedActivity
        // The screen class is read from the intent, so the test holds for whichever activity the
        // interstitial starts.
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        waitFor("interstitial display") { shown != null || events.any { it.startsWith("display failed") } }
        // The placement is the third argument to showInterstitial.
        assertEquals("level-end", shown?.placement)
    }

    @Test
    fun malformedExtraParameterJsonKeepsThePreviousValue() {
        // A valid {"value":3} stores level as 3 for a unit that has not been loaded yet.
        UnityBridge.setInterstitialExtraParameterJson("pending-unit", "level", """{"value":3}""")
        idle()
        // Neither the truncated JSON nor the object without "value" replaces 3; the assert below
        // checks this.
        UnityBridge.setInterstitialExtraParameterJson("pending-unit", "level", """{"value":""")
        UnityBridge.setInterstitialExtraParameterJson("pending-unit", "level", """{"level":4}""")
        idle()
        assertEquals(mapOf("level" to 3), JniBridge.pendingInterstitialExtraParameters["pending-unit"])
        // A null JSON removes the parameter, and with it the unit's only pending entry.
        UnityBridge.setInterstitialExtraParameterJson("pending-unit", "level", null)
        idle()
        assertNull(JniBridge.pendingInterstitialExtraParameters["pending-unit"])
    }

    @Test
    fun arbiterWithNoUsableBidAnswersNoneWithoutAsking() {
        val results = CopyOnWriteArrayList<CloudXArbiterResult>()
        // Unparseable JSON still gets an answer.
        UnityBridge.arbiter("{not json") { results += it }
        // None of the four entries (CUSTOM, a bare number, an unknown platform, ADMOB with a blank
        // ad unit id) is usable.
        UnityBridge.arbiter("""[{"platform":"CUSTOM","platformName":"x"}, 5, {"platform":"NOPE"}, {"platform":"ADMOB","adUnitId":" "}]""") { results += it }
        waitFor("arbiter results") { results.size == 2 }
        assertTrue(results.all { it.platform == CloudXArbiterPlatform.NONE && it.bidId == null })
        // Both NONE answers are produced locally, and no request reaches the arbiter endpoint.
        assertTrue(server.received(AdServer.ARBITER).isEmpty())
    }

    @Test
    fun malformedRevenueJsonIsRefused() {
        // Each call returns false right away: truncated JSON, an array, a non-numeric or NaN
        // revenue, a blank platform, and a missing adFormat.
        assertFalse(UnityBridge.reportRevenueData("{\"platform\":"))
        assertFalse(UnityBridge.reportRevenueData("""["AdMob", 0.01]"""))
        assertFalse(UnityBridge.reportRevenueData("""{"platform":"AdMob","revenue":"lots","adFormat":"BANNER"}"""))
        assertFalse(UnityBridge.reportRevenueData("""{"platform":"AdMob","revenue":"NaN","adFormat":"BANNER"}"""))
        assertFalse(UnityBridge.reportRevenueData("""{"platform":" ","revenue":0.01,"adFormat":"BANNER"}"""))
        assertFalse(UnityBridge.reportRevenueData("""{"platform":"AdMob","revenue":0.01}"""))
    }
}
