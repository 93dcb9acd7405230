package io.cloudx.adapter.mintegral

import adserver.AdServer
import com.mbridge.msdk.MBridgeSDK
import com.mbridge.msdk.out.MBridgeSDKFactory
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenSdk
import io.cloudx.sdk.internal.ads.fullscreen.Recorder
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Mintegral adapter through the library's own loading path: the config names the mintegral
 * bidder, so CloudX.initialize looks its classes up by name, checks their compatibility and runs
 * its Initializer; an interstitial whose winning bid is Mintegral's then loads through its factory
 * into the SDK stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class MintegralAdapterTest {

    @Test
    fun interstitialBidLoadsThroughTheMintegralAdapter() {
        // use closes the SDK even when an assertion throws.
        FullscreenSdk(JSONObject(File("src/test/resources/adapters/mintegral.json").readText())).use { sdk ->
            val mbridge = MBridgeSDKFactory.getMBridgeSDK()
            // Started by the adapter's Initializer with the app id and key the config served.
            sdk.waitFor("the Mintegral init") { mbridge.status == MBridgeSDK.PLUGIN_LOAD_STATUS.COMPLETED }
            // The app id must be the one the config served to the adapter.
            assertEquals("100001", mbridge.appId)

            val recorder = Recorder()
            val ad = CloudX.createInterstitial(sdk.host, "mintegral-interstitial")
            ad.listener = recorder
            ad.load()
            // Any first call ends the wait, so a loadFailed shows up as a list mismatch rather
            // than a timeout.
            sdk.waitFor("load") { recorder.calls.isNotEmpty() }

            assertEquals(listOf("loaded"), recorder.calls)
            // single() also asserts that exactly one auction request was sent for this load.
            val auction = JSONObject(sdk.server.received(AdServer.AUCTION).single().body)
            // The bid request carried the adapter's buyer token for this app and ad type.
            val token = auction.getJSONObject("load").getJSONObject("bidderSignals")
                .getJSONObject("mintegral").getString("bid_token")
            // The buyer token is Base64 of a JSON object; it is decoded here so its fields can be
            // checked.
            val signal = JSONObject(String(Base64.getDecoder().decode(token)))
            assertEquals("100001", signal.getString("appId"))
            assertEquals("interstitial_video", signal.getString("adType"))
            // The SDK was handed the winning bid's payload (bid ids are "<auction id>-<rank>").
            assertEquals(listOf("${auction.getString("id")}-1"), mbridge.loadedBids)
        }
    }
}
