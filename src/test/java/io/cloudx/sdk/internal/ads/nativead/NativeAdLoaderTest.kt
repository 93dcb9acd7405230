/*
 * Tests the native ad loader against InlineSdk's local server. Each test gets a new InlineSdk,
 * which has its own app key, and a loader for the "native" unit whose listener and revenue
 * listener only count or keep what arrives. A test places a CloudXNativeAdView, built from a
 * binder, into the Activity. It loads and then pumps the looper until the counters change. The
 * last test checks that a fill parked by a destroyed loader serves the unit's next loader without
 * a new auction, even after the app is sent to the background.
 */
package io.cloudx.sdk.internal.ads.nativead

import adserver.AdServer
import android.content.ComponentCallbacks2
import android.widget.FrameLayout
import android.widget.TextView
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdLoader
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXNativeAdViewBinder
import io.cloudx.sdk.CloudXResources
import io.cloudx.sdk.internal.ads.banner.InlineSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A native ad from the CloudX loader is bound into the publisher's layout, impresses and clicks. */
@RunWith(RobolectricTestRunner::class)
class NativeAdLoaderTest {

    /**
     * JUnit 4 makes a new instance for each test method, so all of these start fresh in every
     * test.
     */
    private lateinit var sdk: InlineSdk
    private lateinit var loader: CloudXNativeAdLoader
    private var loaded: CloudXAd? = null
    private var failure: CloudXError? = null
    private var clicks = 0
    /**
     * Counted through the revenue listener, which is the impression signal these tests wait on.
     */
    private var impressions = 0

    @Before
    fun setUp() {
        sdk = InlineSdk()
        // The ad unit id must match a unit in the inline settings; the expected texts below, such
        // as "Native ad for ad unit native", come from that unit.
        loader = CloudX.createNativeAdLoader("native")
        loader.nativeAdListener = object : CloudXNativeAdListener {
            override fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd) {
                loaded = ad
            }

            override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) {
                failure = error
            }

            override fun onNativeAdClicked(ad: CloudXAd) {
                clicks++
            }
        }
        // The revenue callback stands in for an impression count; the test expects exactly one.
        loader.revenueListener = io.cloudx.sdk.CloudXAdRevenueListener { impressions++ }
    }

    @After
    fun tearDown() {
        // The isInitialized guards let tearDown run after a setUp that threw partway, for example
        // if InlineSdk failed to initialize. The loader is destroyed before the SDK is closed.
        if (::loader.isInitialized) loader.destroy()
        if (::sdk.isInitialized) sdk.close()
    }

    private fun show(binder: CloudXNativeAdViewBinder): CloudXNativeAdView {
        val view = CloudXNativeAdView(sdk.activity, binder)
        // dp to pixels: a density of 1.0 gives 300 by 250 px, and 2.0 gives 600 by 500 px.
        val density = sdk.activity.resources.displayMetrics.density
        // The view is attached to the Activity's content with a set size, so it is laid out on
        // screen.
        sdk.activity.setContentView(FrameLayout(sdk.activity).apply {
            addView(view, FrameLayout.LayoutParams((300 * density).toInt(), (250 * density).toInt()))
        })
        return view
    }

    /**
     * One binder is built from the SDK's own view ids, so it can be used with either layout.
     */
    private fun binder(layout: Int) = CloudXNativeAdViewBinder.Builder(layout)
        .setTitleTextViewId(CloudXResources.id.cloudx_nib_title)
        .setBodyTextViewId(CloudXResources.id.cloudx_nib_body)
        .setCallToActionButtonId(CloudXResources.id.cloudx_nib_cta)
        .setIconImageViewId(CloudXResources.id.cloudx_nib_icon)
        .setMediaContentViewGroupId(CloudXResources.id.cloudx_nib_media)
        .build()

    @Test
    fun loadsBindsImpressesAndClicks() {
        val view = show(binder(CloudXResources.layout.cloudx_native_in_banner_mrec))
        loader.loadAd(view)
        // The wait ends on either outcome, so a failed load is reported by assertNull(failure)
        // rather than as a timeout.
        sdk.waitFor("the load") { loaded != null || failure != null }
        assertNull(failure)
        assertEquals("native", view.titleView!!.text.toString())
        assertEquals("Native ad for ad unit native", view.bodyView!!.text.toString())
        assertEquals("Open", (view.callToActionView as TextView).text.toString())

        // tickMs = 200 moves the looper's clock on each round, so that checks which poll on a
        // delay can run before the impression is counted.
        sdk.waitFor("the impression", tickMs = 200) { impressions == 1 }
        // The click goes through the call-to-action view that the binder set up.
        view.callToActionView!!.performClick()
        sdk.waitFor("the click") { clicks == 1 }
    }

    @Test
    fun aLayoutWithoutTheOptionalBodyViewStillBinds() {
        // The compact layout has no body view, though the binder names one.
        val view = show(binder(CloudXResources.layout.cloudx_native_in_banner_compact))
        // bodyView is already null before any load, because the compact layout has no view with
        // the body id.
        assertNull(view.bodyView)
        loader.loadAd(view)
        sdk.waitFor("the load") { loaded != null || failure != null }
        assertNull(failure)
        assertEquals("native", view.titleView!!.text.toString())
        assertEquals("Open", (view.callToActionView as TextView).text.toString())
    }

    @Test
    fun aFillParkedAtDestroyStaysParkedWhenTheAppGoesToTheBackground() {
        // Both loaders add to this shared counter, so the second load is the one that brings it to
        // 2.
        var loads = 0
        // Each call makes a new loader on the "native-cached" unit, sharing loads and failure with
        // the test.
        fun cachedLoader() = CloudX.createNativeAdLoader("native-cached").apply {
            nativeAdListener = object : CloudXNativeAdListener {
                override fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd) { loads++ }
                override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) { failure = error }
                override fun onNativeAdClicked(ad: CloudXAd) = Unit
            }
        }
        val first = cachedLoader()
        first.loadAd()
        sdk.waitFor("the first load") { loads == 1 || failure != null }
        // Destroyed unseen, the ad is parked for the unit's next loader.
        first.destroy()
        // UI_HIDDEN is the trim level Android sends when the app's UI goes to the background; the
        // parked fill has to survive it.
        sdk.activity.application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        // The auction count is taken before the second load; if it is unchanged afterwards, that
        // load was served from the parked fill.
        val auctions = sdk.server.received(AdServer.AUCTION).size
        val second = cachedLoader()
        second.loadAd()
        sdk.waitFor("the second load") { loads == 2 || failure != null }
        assertNull(failure)
        assertEquals(auctions, sdk.server.received(AdServer.AUCTION).size)
        // These loaders are locals, not the loader field, so tearDown does not destroy them.
        second.destroy()
    }
}
