/*
 * Runs one native load for the "meta-native" ad unit under Robolectric and checks it from start to
 * finish. A FullscreenSdk built from the default settings file supplies the host activity and the
 * waitFor polling helper. A binder maps the library's MREC layout ids onto a CloudXNativeAdView,
 * which is attached to the host's content before loadAd. The listener writes the loaded ad, the
 * failure and a click count into locals that waitFor polls, and the asserts then read the bound
 * views.
 */
package io.cloudx.adapter.meta

import adserver.AdServer
import android.widget.FrameLayout
import android.widget.TextView
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXNativeAdViewBinder
import io.cloudx.sdk.CloudXResources
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenSdk
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Meta: the library finds the Meta adapter by class name, checks it, initializes Audience
 * Network and loads the native ad whose bid Meta won; the SDK's ad carries the bid payload's texts.
 */
@RunWith(RobolectricTestRunner::class)
class MetaAdapterTest {

    /**
     * Held in a field so tearDown closes the SDK even when an assertion throws partway through the
     * test.
     */
    private var sdk: FullscreenSdk? = null

    @After
    fun tearDown() {
        sdk?.close()
    }

    @Test
    fun nativeBidWonByMetaLoadsThroughTheAdapterAndBinds() {
        val sdk = FullscreenSdk(JSONObject(File(AdServer.DEFAULT_SETTINGS).readText())).also { this.sdk = it }
        val binder = CloudXNativeAdViewBinder.Builder(CloudXResources.layout.cloudx_native_in_banner_mrec)
            .setTitleTextViewId(CloudXResources.id.cloudx_nib_title)
            .setBodyTextViewId(CloudXResources.id.cloudx_nib_body)
            .setCallToActionButtonId(CloudXResources.id.cloudx_nib_cta)
            .setIconImageViewId(CloudXResources.id.cloudx_nib_icon)
            .setMediaContentViewGroupId(CloudXResources.id.cloudx_nib_media)
            .build()
        val view = CloudXNativeAdView(sdk.host, binder)
        // The layout params give the ad view a fixed 900 by 750 pixel size inside the host's
        // content.
        sdk.host.setContentView(FrameLayout(sdk.host).apply { addView(view, FrameLayout.LayoutParams(900, 750)) })
        var loaded: CloudXAd? = null
        var failure: CloudXError? = null
        var clicks = 0
        val loader = CloudX.createNativeAdLoader("meta-native")
        loader.nativeAdListener = object : CloudXNativeAdListener {
            override fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd) { loaded = ad }
            override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) { failure = error }
            override fun onNativeAdClicked(ad: CloudXAd) { clicks++ }
        }
        loader.loadAd(view)
        // The wait ends on either outcome, so a failed load shows up in the asserts below rather
        // than as a timeout.
        sdk.waitFor("the load") { loaded != null || failure != null }

        // The failure's formatted message is the assertion message, so a failed load says why it
        // failed.
        assertNull(failure?.formattedMessage, failure)
        assertEquals("meta", loaded!!.networkName)
        // The expected title is the ad unit id itself and the call to action is "Open", as the won
        // bid's payload carries them.
        assertEquals("meta-native", view.titleView!!.text.toString())
        assertEquals("Open", (view.callToActionView as TextView).text.toString())
        view.callToActionView!!.performClick()
        // A click on the bound call-to-action view has to come back through onNativeAdClicked.
        sdk.waitFor("the click") { clicks == 1 }
        loader.destroy()
    }
}
