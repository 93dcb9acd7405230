/*
 * Tests CloudX.reportRevenueData against BidTestHost's shared server. Each test builds a new
 * Activity, and the SDK is deinitialized after it. The first test checks that a report is refused
 * before initialize and accepted after it, then waits for the event and checks its JSON fields.
 * The second checks that a platform name of only spaces is refused.
 */
package io.cloudx.sdk.internal.ilrd

import adserver.AdServer
import android.app.Activity
import example.waitFor
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.CloudXRevenuePlatform
import io.cloudx.sdk.CloudXRevenuePrecision
import io.cloudx.sdk.internal.BidTestHost
import io.cloudx.sdk.internal.CXSdk
import org.json.JSONArray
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

    private val server get() = BidTestHost.server()
    private lateinit var host: Activity
    /**
     * The path of the event endpoint that the server's settings name with this key.
     */
    private val adRevenuePath = AdServer.eventPath("sdkAdRevenueEndpointURL")

    /**
     * Every optional field is set, so that each one can be checked in the event sent.
     */
    private val data = CloudXRevenueData.builder(CloudXRevenuePlatform.ADMOB, 0.0025, "interstitial")
        .adUnitId("ca-app-pub-0000000000000000/0000000000")
        .currencyCode("USD")
        .precision(CloudXRevenuePrecision.EXACT)
        .networkName("admob")
        .build()

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        CXSdk.instance.deinitialize()
    }

    private fun initialize() = BidTestHost.initialize(host)

    @Test
    fun reportedRevenueReachesTheAdRevenueEndpoint() {
        // Before initialization there is no tracker to take it.
        assertFalse(CloudX.reportRevenueData(data))
        initialize()

        // The shared server's log holds earlier events, so only the events after this count are
        // read.
        val before = server.received(adRevenuePath).size
        assertTrue(CloudX.reportRevenueData(data))

        // The event is sent asynchronously, so the test waits until a new one has been logged.
        waitFor("ad-revenue event") { server.received(adRevenuePath).size > before }
        // The endpoint takes a batch (a JSON array) of events.
        val adRevenue = JSONArray(server.received(adRevenuePath).drop(before).single().body).getJSONObject(0).getJSONObject("adRevenue")
        // The platform and precision are sent in the service's own spelling: ADMOB as "AdMob" and
        // EXACT as "exact".
        assertEquals("AdMob", adRevenue.getString("platform"))
        // A delta of 0.0 asks for the exact value that was passed in.
        assertEquals(0.0025, adRevenue.getDouble("revenue"), 0.0)
        assertEquals("USD", adRevenue.getString("currencyCode"))
        assertEquals("exact", adRevenue.getString("precision"))
        assertEquals("ca-app-pub-0000000000000000/0000000000", adRevenue.getString("adUnitId"))
        assertEquals("interstitial", adRevenue.getString("adFormat"))
    }

    @Test
    fun blankPlatformIsDropped() {
        initialize()
        // A custom platform whose name is only spaces counts as blank.
        val blank = CloudXRevenueData.builder(CloudXRevenuePlatform.custom("  "), 0.001, "banner").build()

        assertFalse(CloudX.reportRevenueData(blank))
    }
}
