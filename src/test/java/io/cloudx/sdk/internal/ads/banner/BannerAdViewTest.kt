/*
 * Drives banners through their life on the main looper under Robolectric. setUp builds an
 * InlineSdk and creates the "banner" view. It records loads, the last failure and revenue
 * callbacks (counted as impressions) into fields, and attaches the view at 320 by 50 dp. No load
 * call is made for this view, so the first load is expected to start from there. Each test then
 * moves the looper clock with advance and polls with waitFor or settle, reading the field counts
 * and the server's auction log.
 */
package io.cloudx.sdk.internal.ads.banner

import android.view.View
import android.widget.FrameLayout
import com.unity3d.player.UnityPlayer
import example.findViewOf
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.renderer.vast.VideoPageEngine
import io.cloudx.sdk.jni_bridge.UnityBridge
import io.cloudx.sdk.jni_bridge.internal.AdViewRootLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.math.roundToInt

/**
 * A banner from CloudX.createBanner loads, reports its impression once on screen, refreshes on
 * its interval (only while shown) and stops on destroy. An MREC takes the same path. The refresh timer
 * and the viewability checks run on the main looper's clock, which the tests move on.
 * [VideoPageEngine] finishes the WebView's page loads as the engine would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VideoPageEngine::class])
class BannerAdViewTest {

    private lateinit var sdk: InlineSdk
    private lateinit var view: CloudXAdView
    /**
     * Every onAdLoaded appends, so the size counts the first load plus each refresh.
     */
    private val loads = mutableListOf<CloudXAd>()
    private var failure: CloudXError? = null
    private var impressions = 0

    @Before
    fun setUp() {
        sdk = InlineSdk()
        view = CloudX.createBanner(sdk.activity, "banner")
        view.setListener(object : CloudXAdViewListener {
            override fun onAdLoaded(adView: CloudXAd) {
                loads += adView
            }

            override fun onAdLoadFailed(adUnitId: String, error: CloudXError) {
                failure = error
            }

            override fun onAdClicked(cloudXAd: CloudXAd) = Unit
        })
        view.setRevenueListener { impressions++ }
        val density = sdk.activity.resources.displayMetrics.density
        sdk.activity.setContentView(FrameLayout(sdk.activity).apply {
            // Density turns 320 by 50 dp into pixels; at density 2 that is 640 by 100.
            addView(view, FrameLayout.LayoutParams((320 * density).toInt(), (50 * density).toInt()))
        })
    }

    @After
    fun tearDown() {
        // The guards let tearDown run even when setUp threw before assigning these fields.
        if (::view.isInitialized) view.destroy()
        if (::sdk.isInitialized) sdk.close()
    }

    /**
     * Counts the auction requests the server has received so far.
     */
    private fun auctions() = sdk.server.received(adserver.AdServer.AUCTION).size

    @Test
    fun loadsShowsRefreshesAndStopsOnDestroy() {
        sdk.waitFor("the first load") { loads.isNotEmpty() || failure != null }
        assertNull(failure)
        assertEquals("banner", loads.single().adUnitId)
        // The impression rests on viewability checks that run on the looper clock, so this wait
        // passes a 200 ms tick.
        sdk.waitFor("the impression", tickMs = 200) { impressions > 0 }
        // Moves the clock 30 s on so the refresh timer can fire. The refresh then shows as a
        // second load and a second impression.
        sdk.advance(30_000)
        sdk.waitFor("the refresh") { loads.size == 2 }
        sdk.waitFor("the refreshed ad's impression", tickMs = 200) { impressions == 2 }

        view.destroy()
        // Taken after destroy, so any auction the destroyed view started later would break the
        // equality below.
        val auctionsAtDestroy = auctions()
        // Another 60 s would span further refresh intervals, yet loads, auctions and impressions
        // must all stay where they were.
        sdk.advance(60_000)
        sdk.settle()
        assertEquals(2, loads.size)
        assertEquals(auctionsAtDestroy, auctions())
        assertEquals(2, impressions)
    }

    @Test
    fun refreshWaitsWhileTheViewIsHidden() {
        sdk.waitFor("the first load") { loads.isNotEmpty() || failure != null }

        // With the view GONE the refresh must wait: 60 s pass and still only the first load
        // exists.
        view.visibility = View.GONE
        sdk.advance(60_000)
        sdk.settle()
        assertEquals(1, loads.size)

        view.visibility = View.VISIBLE
        // Back on screen, another 30 s lets the held refresh happen.
        sdk.advance(30_000)
        sdk.waitFor("the refresh once shown") { loads.size == 2 }
    }

    @Test
    fun anUnknownUnitsLoadFailsOnce() {
        val failures = mutableListOf<CloudXErrorCode>()
        val unknown = CloudX.createBanner(sdk.activity, "nope")
        unknown.setListener(object : CloudXAdViewListener {
            override fun onAdLoaded(adView: CloudXAd) = Unit
            override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { failures += error.code }
            override fun onAdClicked(cloudXAd: CloudXAd) = Unit
        })
        // This view is never attached to the content, so load is called by hand.
        unknown.load()
        sdk.waitFor("the failure") { failures.isNotEmpty() }
        // settle lets any second failure arrive before the list is compared, so exactly one
        // INVALID_AD_UNIT is required.
        sdk.settle()
        unknown.destroy()
        assertEquals(listOf(CloudXErrorCode.INVALID_AD_UNIT), failures)
    }

    /** The bridge gives its view WRAP_CONTENT in a screen-sized root, so the view takes the format's size. */
    @Test
    fun aBottomCentreBannerFromTheUnityBridgeTakesItsSizeAndCountsItsImpression() {
        // Set to the test's activity for the bridge, and cleared in finally so no later test sees
        // it.
        UnityPlayer.currentActivity = sdk.activity
        var bridgeImpressions = 0
        try {
            UnityBridge.createHorizontalBanner("banner", "BottomCenter", object : CloudXAdViewListener {
                override fun onAdLoaded(adView: CloudXAd) = Unit
                override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { failure = error }
                override fun onAdClicked(cloudXAd: CloudXAd) = Unit
            }) { bridgeImpressions++ }
            UnityBridge.showBanner("banner")
            sdk.waitFor("the bridge banner's impression", tickMs = 200) { bridgeImpressions > 0 || failure != null }
            assertNull(failure)

            // The bridge's root holds only its own views; the setUp banner sits in the content view.
            val banner = checkNotNull(findViewOf(sdk.activity.window.decorView, AdViewRootLayout::class.java)).getChildAt(0)
            val density = banner.resources.displayMetrics.density
            // The expected size is the banner format's 320 by 50 dp, rounded to pixels, which
            // shows that WRAP_CONTENT took the format's size.
            assertEquals((320 * density).roundToInt() to (50 * density).roundToInt(), banner.width to banner.height)
        } finally {
            // Runs even when an assert fails, so the bridge banner never outlives the test.
            UnityBridge.destroyBanner("banner")
            UnityPlayer.currentActivity = null
        }
    }
}
