/*
 * Drives the library's MRAID interstitial and banner renderers, MraidManager and the external link
 * handler directly under Robolectric, using markup taken from the ad server's auction response.
 * The helpers play the WebView engine's part: finishPage fires onPageFinished once a page load has
 * started, pageCalls delivers a bridge message as the page would send it, and tap sends a touch.
 * Telemetry and listener callbacks are recorded as strings in metrics and events, and the tests
 * assert on those lists, often in order.
 */
package io.cloudx.sdk.internal.renderer

import adserver.AdServer
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.webkit.WebViewCompat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.mraid.MraidAdActivity
import io.cloudx.sdk.internal.renderer.mraid.MraidBidBanner
import io.cloudx.sdk.internal.renderer.mraid.MraidBidInterstitial
import io.cloudx.sdk.internal.renderer.mraid.MraidBridge
import io.cloudx.sdk.internal.renderer.mraid.MraidManager
import io.cloudx.sdk.internal.renderer.mraid.MraidManagerListener
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.time.Duration.Companion.seconds

/** MRAID creatives rendered by the library's own renderer, and the bridge rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class MraidRendererTest {

    /**
     * Each test gets a fresh activity, because JUnit creates a new instance for each test method.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Entries are the metric name alone, or "name:reason" when a reason is given, so a test can
     * match a name such as "method_renderer_mraid_open_denied:user_activation_required".
     */
    private val metrics = mutableListOf<String>()
    private val telemetry = object : RendererTelemetry {
        override fun track(metricName: String, reason: String?, errorDomain: String?, errorCode: Int?, value: Long?) {
            metrics += if (reason == null) metricName else "$metricName:$reason"
        }
    }
    /**
     * The adapter listeners and every Manager in a test all append here, so one list shows their
     * combined order.
     */
    private val events = mutableListOf<String>()
    /**
     * Always allows the network request, so loads are never held back by it.
     */
    private val loadParams = object : CloudXAdapterLoadParams {
        override fun tryStartNetworkRequest() = true
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles before each deadline check, with a 15 second limit. On timeout the failure message
     * includes events and metrics, to show how far the flow got.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; events=$events metrics=$metrics" }
            Thread.sleep(10)
        }
    }

    /** The ad server's MRAID markup for an ad unit it serves, fetched through its auction endpoint. */
    private fun adServerMarkup(adUnit: String): String = AdServer().start().use { server ->
        val client = OkHttpClient()
        // Sends the JSON body with the bearer app key and parses the response as JSON. The
        // response is closed by use, and body!! throws if the response has no body.
        fun post(url: String, body: JSONObject) = client.newCall(
            Request.Builder().url(url).header("Authorization", "Bearer example-app-key")
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        ).execute().use { JSONObject(it.body!!.string()) }
        // A config request with empty sections. The response supplies auctionEndpointURL and a
        // configPayload, which the auction request must send back.
        val config = post(server.configUrl, JSONObject().put("id", "session-1").put("sdk", JSONObject())
            .put("privacy", JSONObject()).put("adapters", org.json.JSONArray()).put("mediators", org.json.JSONArray()))
        // adUnitId and format are both set to the ad unit name, so "interstitial" or "banner"
        // picks which ad the server returns.
        val response = post(config.getString("auctionEndpointURL"), JSONObject().put("id", "auction-1")
            .put("configPayload", config.getString("configPayload"))
            .put("load", JSONObject().put("adUnitId", adUnit).put("format", adUnit)))
        // Takes the adm of the first bid in the first seatbid. The server stops when use closes
        // it.
        response.getJSONArray("seatbid").getJSONObject(0).getJSONArray("bid").getJSONObject(0).getString("adm")
    }

    /**
     * Both placement tests and Manager build their web view here, with the same link handler type,
     * telemetry and OMID info.
     */
    private fun newWebView(placement: MraidPlacementType) = MraidWebView(
        context = activity,
        placementType = placement,
        externalLinkHandler = ExternalLinkHandlerImpl(activity),
        rendererTelemetry = telemetry,
        omidCreativeInfo = OmidCreativeInfo("bid-1", null),
    )

    /** The engine's part: the page finished loading. */
    private fun finishPage(webView: MraidWebView) {
        // onPageFinished is fired only after the renderer has called loadDataWithBaseURL.
        // Otherwise it would arrive before any page load had started.
        waitFor("the page load to start") { shadowOf(webView).lastLoadDataWithBaseURL != null }
        shadowOf(webView).webViewClient.onPageFinished(webView, DEFAULT_BASE_URL)
        idle()
    }

    /** The page's `CloudXMRAIDBridge.postMessage(json)`. */
    private fun pageCalls(webView: MraidWebView, json: String, mainFrame: Boolean = true) {
        // Delivers the JSON to the bridge registered under MraidBridge.NAME as if it came from
        // DEFAULT_BASE_URL. mainFrame set to false makes it come from a subframe.
        WebViewCompat.dispatchWebMessage(webView, MraidBridge.NAME, json, DEFAULT_BASE_URL, mainFrame)
        idle()
    }

    /**
     * A down and an up at (1, 1) with the same timestamp. The open test uses this as the user
     * touch that MRAID open requires.
     */
    private fun tap(view: View) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    @Test
    fun interstitialLoadsShowsInMraidAdActivityAndClosesOnMraidClose() {
        val adm = adServerMarkup("interstitial")
        val webView = newWebView(MraidPlacementType.INTERSTITIAL)
        val listener = object : CloudXInterstitialAdapterListener {
            override fun onAdLoaded(extraInfo: Bundle?) { events += "loaded" }
            override fun onAdDisplayed(extraInfo: Bundle?) { events += "displayed" }
            override fun onAdHidden(extraInfo: Bundle?) { events += "hidden" }
            override fun onAdClicked(extraInfo: Bundle?) { events += "clicked" }
            override fun onAdImpression(extraInfo: Bundle?) { events += "impression" }
            override fun onAdError(error: CloudXError, extraInfo: Bundle?) { events += "error: ${error.message}" }
        }
        // The ad takes the markup, the prepared web view and the listener, with a 5 second timeout
        // argument.
        val ad = MraidBidInterstitial(activity, adm, webView, listener, telemetry, 5.seconds, TimeProviderService())

        ad.load(loadParams)
        finishPage(webView)
        waitFor("the load callback") { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
        // After the load, and before it is shown, the ad reports itself ready.
        assertTrue(ad.isAdReady())
        // The MRAID runtime runs at document start for the creative's origin, and the page holds the markup.
        val runtime = WebViewCompat.getDocumentStartScripts(webView, DEFAULT_BASE_URL).single()
        // The single document-start script is the MRAID runtime, set up for the interstitial
        // placement.
        assertTrue(runtime.contains("window.mraid = mraid") && runtime.contains("'interstitial'"))
        // Compares only the first 40 characters after <body>, which is enough to show the
        // creative's body reached the loaded page.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains(adm.substringAfter("<body>").take(40)))

        ad.show(object : CloudXAdapterShowParams { override val activity = this@MraidRendererTest.activity })
        idle()
        // show() starts MraidAdActivity through an intent that the shadow records. Building that
        // activity from the intent is what attaches the web view.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MraidAdActivity::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(MraidAdActivity::class.java, intent).setup()
        idle()
        // The same root view means the web view now sits in MraidAdActivity's window.
        assertSame(controller.get().window.decorView.rootView, webView.rootView)
        assertEquals(View.VISIBLE, webView.visibility)
        // Showing fires displayed and then impression, after which the ad is no longer ready.
        assertEquals(listOf("loaded", "displayed", "impression"), events)
        assertFalse(ad.isAdReady())

        // A close sent from the main frame hides the ad and finishes its activity.
        pageCalls(webView, """{"action":"close"}""")
        waitFor("the hide callback") { "hidden" in events }
        assertEquals(listOf("loaded", "displayed", "impression", "hidden"), events)
        assertTrue(controller.get().isFinishing)
        ad.destroy()
        idle()
    }

    @Test
    fun bannerLoadsIntoItsMraidWebView() {
        val adm = adServerMarkup("banner")
        val webView = newWebView(MraidPlacementType.INLINE)
        var loadedView: View? = null
        val listener = object : CloudXAdViewAdapterListener {
            override fun onAdLoaded(view: View, extraInfo: Bundle?) { loadedView = view; events += "loaded" }
            override fun onAdDisplayed(extraInfo: Bundle?) { events += "displayed" }
            override fun onAdClicked(extraInfo: Bundle?) { events += "clicked" }
            override fun onAdImpression(extraInfo: Bundle?) { events += "impression" }
            override fun onAdHidden(extraInfo: Bundle?) { events += "hidden" }
            override fun onAdError(error: CloudXError, extraInfo: Bundle?) { events += "error: ${error.message}" }
        }
        val banner = MraidBidBanner(
            context = activity,
            placementType = MraidPlacementType.INLINE,
            adm = adm,
            adapterListener = listener,
            mraidWebView = webView,
            advertisingIdProvider = AdvertisingIdProvider.instance(activity),
            rendererTelemetry = telemetry,
            externalLinkHandler = ExternalLinkHandlerImpl(activity),
        )
        banner.load(loadParams)
        finishPage(webView)
        waitFor("the load callback") { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
        // The view handed to onAdLoaded is the MRAID web view itself.
        assertSame(webView, loadedView)
        assertEquals(View.VISIBLE, webView.visibility)
        val runtime = WebViewCompat.getDocumentStartScripts(webView, DEFAULT_BASE_URL).first()
        // For a banner, the runtime is set up with the inline placement.
        assertTrue(runtime.contains("'inline'"))
        banner.destroy()
        idle()
        // destroy() is followed by an idle, so that any leak metric would be tracked before this
        // check.
        assertTrue("method_renderer_banner_leak" !in metrics)
    }

    /**
     * Wraps an MraidManager around a fresh web view and records its listener callbacks in the
     * shared events list.
     */
    private inner class Manager(placement: MraidPlacementType) : MraidManagerListener {
        val opened = mutableListOf<String>()
        val webView = newWebView(placement)
        val manager = MraidManager(
            context = activity,
            webView = webView,
            externalLinkHandler = object : ExternalLinkHandler {
                // Records each URI and reports success without starting any activity.
                override fun invoke(uri: String): Result<Unit> = Result.success(Unit).also { opened += uri }
            },
            listener = this,
            placementType = placement,
            rendererTelemetry = telemetry,
        )
        /**
         * The last JavaScript the manager evaluated, or an empty string if there was none.
         */
        val scripts get() = shadowOf(webView).lastEvaluatedJavascript.orEmpty()
        override fun onMraidReady() { events += "ready" }
        override fun onMraidOpenUrl(url: String) { events += "open $url" }
        override fun onMraidClose() { events += "close" }
        override fun onMraidOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
            events += "orientation $allowOrientationChange $forceOrientation"
        }
        override fun onMraidContentError(mediaType: String, src: String, error: String) { events += "content $mediaType" }
    }

    @Test
    fun mraidOpenNeedsAUserTouchAndAnAllowedScheme() {
        val m = Manager(MraidPlacementType.INLINE)
        // Without a touch first, the open is denied, yet the page is still sent
        // nativeCallComplete.
        pageCalls(m.webView, """{"action":"open","url":"https://example.com/landing"}""")
        assertTrue(m.opened.isEmpty())
        assertTrue("method_renderer_mraid_open_denied:user_activation_required" in metrics)
        assertTrue(m.scripts.contains("nativeCallComplete"))

        // The same touch allows both following calls. The javascript: URL is refused for its
        // scheme, and the https URL is then opened once.
        tap(m.webView)
        pageCalls(m.webView, """{"action":"open","url":"javascript:alert(1)"}""")
        assertTrue(m.opened.isEmpty())
        assertTrue("method_renderer_mraid_open_denied:disallowed_scheme" in metrics)

        pageCalls(m.webView, """{"action":"open","url":"https://example.com/landing"}""")
        assertEquals(listOf("https://example.com/landing"), m.opened)
        assertEquals(listOf("open https://example.com/landing"), events)
        m.manager.cleanup()
    }

    @Test
    fun anIntentLinkStartsOnlyABrowsableActivityWithoutTheLinksOwnFlags() {
        // The intent URI asks for launchFlags 0x3. The started intent carries exactly
        // FLAG_ACTIVITY_NEW_TASK plus the browsable category, so the link's own flags are dropped.
        val link = "intent://landing#Intent;scheme=https;action=com.example.OPEN;launchFlags=0x3;end"
        assertTrue(ExternalLinkHandlerImpl(activity)(link).isSuccess)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("com.example.OPEN", started.action)
        assertTrue(Intent.CATEGORY_BROWSABLE in started.categories.orEmpty())
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags)
    }

    @Test
    fun closeAndOrientationReachOnlyInterstitialsAndUnsupportedFeaturesAreReported() {
        val inline = Manager(MraidPlacementType.INLINE)
        // For an inline ad, close and orientation produce no listener event, and the rejected
        // close is tracked.
        pageCalls(inline.webView, """{"action":"close"}""")
        pageCalls(inline.webView, """{"action":"setOrientationProperties","allowOrientationChange":false,"forceOrientation":"Landscape"}""")
        assertTrue(events.isEmpty())
        assertTrue("method_renderer_mraid_close_rejected" in metrics)

        val interstitial = Manager(MraidPlacementType.INTERSTITIAL)
        // A close from a subframe is ignored even for an interstitial.
        pageCalls(interstitial.webView, """{"action":"close"}""", mainFrame = false)
        assertTrue(events.isEmpty())
        pageCalls(interstitial.webView, """{"action":"setOrientationProperties","allowOrientationChange":false,"forceOrientation":"Landscape"}""")
        pageCalls(interstitial.webView, """{"action":"close"}""")
        // forceOrientation is passed on in lower case, "Landscape" becoming "landscape", and it
        // comes before the close.
        assertEquals(listOf("orientation false landscape", "close"), events)

        // The unsupported feature is tracked under a name built from the feature and the
        // placement, and non-JSON input is rejected by the bridge.
        pageCalls(interstitial.webView, """{"action":"unsupportedFeature","feature":"expand"}""")
        pageCalls(interstitial.webView, "not json")
        assertTrue("renderer_mraid_expand_error:interstitial" in metrics)
        assertTrue("method_renderer_bridge_rejected" in metrics)
        inline.manager.cleanup()
        interstitial.manager.cleanup()
    }
}
