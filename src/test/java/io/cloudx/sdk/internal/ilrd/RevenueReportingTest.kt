package io.cloudx.sdk.internal.ilrd

import adserver.AdServer
import android.app.Activity
import example.waitFor
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.CloudXRevenuePlatform
import io.cloudx.sdk.CloudXRevenuePrecision
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** CloudX.reportRevenueData: the publisher's revenue reaches the ad-revenue endpoint once the SDK runs. */
@RunWith(RobolectricTestRunner::class)
class RevenueReportingTest {

    private lateinit var server: AdServer
    private lateinit var host: Activity
    private val adRevenuePath = AdServer.eventPath("sdkAdRevenueEndpointURL")

    private val data = CloudXRevenueData.builder(CloudXRevenuePlatform.ADMOB, 0.0025, "interstitial")
        .adUnitId("ca-app-pub-0000000000000000/0000000000")
        .currencyCode("USD")
        .precision(CloudXRevenuePrecision.EXACT)
        .networkName("admob")
        .build()

    @Before
    fun setUp() {
        server = AdServer().start()
        CXDebugConfig.initServer = CXInitServer.Custom(server.configUrl)
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        CXSdk.instance.deinitialize()
        server.stop()
    }

    private fun initialize() {
        var done = false
        CloudX.initialize(host, CloudXInitializationConfiguration.builder("example-app-key").build(), object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXSdkConfiguration) { done = true }
            override fun onInitializationFailed(error: CloudXError) = error("init failed: ${error.formattedMessage}")
        })
        waitFor("initialize") { done }
    }

    @Test
    fun reportedRevenueReachesTheAdRevenueEndpoint() {
        // Before initialization there is no tracker to take it.
        assertFalse(CloudX.reportRevenueData(data))
        initialize()

        assertTrue(CloudX.reportRevenueData(data))

        waitFor("ad-revenue event") { server.received(adRevenuePath).isNotEmpty() }
        val adRevenue = JSONObject(server.received(adRevenuePath).single().body).getJSONObject("adRevenue")
        assertEquals("AdMob", adRevenue.getString("platform"))
        assertEquals(0.0025, adRevenue.getDouble("revenue"), 0.0)
        assertEquals("USD", adRevenue.getString("currencyCode"))
        assertEquals("exact", adRevenue.getString("precision"))
        assertEquals("ca-app-pub-0000000000000000/0000000000", adRevenue.getString("adUnitId"))
        assertEquals("interstitial", adRevenue.getString("adFormat"))
    }

    @Test
    fun blankPlatformIsDropped() {
        initialize()
        val blank = CloudXRevenueData.builder(CloudXRevenuePlatform.custom("  "), 0.001, "banner").build()

        assertFalse(CloudX.reportRevenueData(blank))
    }
}
