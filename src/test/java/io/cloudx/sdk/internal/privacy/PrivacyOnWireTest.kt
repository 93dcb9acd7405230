package io.cloudx.sdk.internal.privacy

import adserver.AdServer
import android.app.Activity
import android.content.SharedPreferences
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import example.waitFor
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.BidTestHost
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.renderer.vast.VideoPageEngine
import org.json.JSONObject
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

/**
 * The privacy job as a host app runs it: the CMP's IAB strings, the hashed user id and key-values
 * set through CloudX reach the next bid request, as does the Nefta user id. [VideoPageEngine]
 * finishes the interstitial's page load as the WebView engine would, so the load ends.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VideoPageEngine::class])
class PrivacyOnWireTest {

    /**
     * A getter, so each use reads BidTestHost's current server.
     */
    private val server get() = BidTestHost.server()
    private lateinit var host: Activity

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // The SDK is deinitialized so the next test's initialize starts fresh. IAB prefs,
        // key-values and manual privacy state are set before initialize, so they live outside the
        // SDK instance and are cleared on their own.
        CXSdk.instance.deinitialize()
        editIab { clear() }
        CloudX.clearAllKeyValues()
        ManualPrivacyState.clear()
    }

    private fun initialize() = BidTestHost.initialize(host)

    /**
     * The app's default SharedPreferences as the SDK's shared IAB providers hold them: they keep
     * the application context of the first start in this JVM, as they keep an app's one context.
     */
    private fun iabPrefs(): List<SharedPreferences> = listOf(
        TCFProvider.instance(host), USPrivacyProvider.instance(host), GPPProvider.instance(host),
    ).map { provider ->
        provider.javaClass.getDeclaredField("prefs").apply { isAccessible = true }.get(provider) as SharedPreferences
    }.distinct()

    /**
     * Applies the edit to each distinct preferences object the providers hold, found through their
     * private prefs field, and commits before the next request.
     */
    private fun editIab(edit: SharedPreferences.Editor.() -> Unit) = iabPrefs().forEach { it.edit().apply(edit).commit() }

    /** Loads an interstitial and returns the bid request the ad server received for it. */
    private fun nextBidRequest(): JSONObject {
        // The count from before this load makes the wait below require a new auction request, not
        // an earlier one.
        val before = server.received(AdServer.AUCTION).size
        var outcome: String? = null
        val ad = CloudX.createInterstitial(host, "interstitial")
        ad.listener = object : CloudXInterstitialListener {
            override fun onAdLoaded(cloudXAd: CloudXAd) { outcome = "loaded" }
            override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { outcome = cloudXError.formattedMessage }
            override fun onAdDisplayed(cloudXAd: CloudXAd) = Unit
            override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) = Unit
            override fun onAdHidden(cloudXAd: CloudXAd) = Unit
            override fun onAdClicked(cloudXAd: CloudXAd) = Unit
        }
        ad.load()
        // The wait needs both a new auction and a load outcome, so the load is over before
        // destroy.
        waitFor("bid request") { server.received(AdServer.AUCTION).size > before && outcome != null }
        ad.destroy()
        // The newest request the server received is taken as this load's request.
        return checkNotNull(server.lastBidRequest)
    }

    @Test
    fun privacyStringsAndKeyValuesReachTheNextBidRequest() {
        editIab {
            putInt("IABTCF_gdprApplies", 1)
            putString("IABTCF_TCString", "CQAAAAAQAAAAAAAAAAENBXFgAAAAAAAAAAAAAAAAAAAA")
            putString("IABUSPrivacy_String", "1YYN")
        }
        CloudX.setHashedUserId("5e884898da28047151d0e56f8dc6292773603d0d6aabbdd62a11ef721d1542d8")
        CloudX.setUserKeyValue("level", "12")
        CloudX.setAppKeyValue("build", "beta")
        // Initialization comes after the privacy strings and key-values are set, so the SDK must
        // pick up state that existed before it started.
        initialize()

        val request = nextBidRequest()
        val privacy = request.getJSONObject("privacy")
        assertTrue(privacy.getBoolean("gdprApplies"))
        assertEquals("CQAAAAAQAAAAAAAAAAENBXFgAAAAAAAAAAAAAAAAAAAA", privacy.getString("tcString"))
        assertEquals("1YYN", privacy.getString("usPrivacy"))
        // With no GPP string stored, gpp is built from the fixed header and the TC string, and
        // gppSid is [2].
        assertEquals("DBABMA~CQAAAAAQAAAAAAAAAAENBXFgAAAAAAAAAAAAAAAAAAAA", privacy.getString("gpp"))
        assertEquals(2, privacy.getJSONArray("gppSid").getInt(0))
        val session = request.getJSONObject("session")
        assertEquals("5e884898da28047151d0e56f8dc6292773603d0d6aabbdd62a11ef721d1542d8", session.getJSONObject("user").getString("hashedUserId"))
        assertEquals("12", session.getJSONObject("user").getJSONObject("keyValues").getString("level"))
        assertEquals("beta", session.getJSONObject("appKeyValues").getString("build"))

        // Cleared key-values and a withdrawn CMP string are gone from the request after.
        CloudX.clearAllKeyValues()
        // Only the US Privacy key is removed. The next request must drop usPrivacy rather than
        // keep the earlier value.
        editIab { remove("IABUSPrivacy_String") }
        val after = nextBidRequest()
        assertFalse(after.getJSONObject("privacy").has("usPrivacy"))
        // clearAllKeyValues also removes the hashed user id: the whole user object is absent, not
        // just its keyValues.
        assertNull(after.getJSONObject("session").optJSONObject("user"))
        assertNull(after.getJSONObject("session").optJSONObject("appKeyValues"))
    }

    @Test
    fun neftaUserIdReachesBidRequests() {
        initialize()
        // The process coming to the foreground starts the Nefta session. Under Robolectric no
        // androidx.startup provider attaches ProcessLifecycleOwner to the activities (an app's
        // merged manifest declares it), so the process lifecycle gets that ON_START here.
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_START)
        // The session start asked the Nefta init endpoint for a user id.
        waitFor("Nefta user id") { CXSdk.instance.sdkContext?.neftaService?.state?.nuid.orEmpty().isNotBlank() }
        // The wait above proved that this context, service and nuid are present.
        val nuid = CXSdk.instance.sdkContext!!.neftaService!!.state.nuid
        assertTrue(server.received(AdServer.NEFTA_INIT).isNotEmpty())

        // The nuid travels in the request's load object, under nefta.
        val nefta = nextBidRequest().getJSONObject("load").getJSONObject("nefta")
        assertEquals(nuid, nefta.getString("nuid"))
    }
}
