/*
 * Tests CloudX.arbiter after an initialize against BidTestHost's shared server, with a
 * deinitialize after each test. The arbiter helper blocks until the callback delivers a result.
 * The server lives for the whole JVM and its request log keeps growing, so each test counts
 * arbiter requests before it acts and checks only the difference. Three cases are covered: several
 * bids go to the server, zero or one bid is decided locally, and with the server down the highest
 * locally priced bid wins.
 */
package io.cloudx.sdk.internal.arbiter

import adserver.AdServer
import android.app.Activity
import example.waitFor
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterPrecision
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.internal.BidTestHost
import io.cloudx.sdk.internal.CXSdk
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** CloudX.arbiter after initialize: the ad server's arbiter picks among several bids, else the plaintext fallback. */
@RunWith(RobolectricTestRunner::class)
class ArbiterTest {

    /**
     * A getter, so each use calls BidTestHost.server(), which hands back the one server cached for
     * the default key.
     */
    private val server get() = BidTestHost.server()

    private val levelPlay = CloudXArbiterBid.levelPlay(networkName = "ironSource", revenue = 0.004, precision = "BID")
    private val pubMatic = CloudXArbiterBid.pubmatic(price = 5.0, partnerName = "pubmatic")
    private val custom = CloudXArbiterBid.custom("MyExchange", "exchange", 0.0025, CloudXArbiterPrecision.EXACT)
    /**
     * This AdMob bid carries no price, so the local fallback can never pick it.
     */
    private val unpricedAdMob = CloudXArbiterBid.adMob(adUnitId = "ca-app-pub-0000000000000000/0000000000")

    @Before
    fun setUp() = BidTestHost.initialize(Robolectric.buildActivity(Activity::class.java).setup().get())

    @After
    fun tearDown() = CXSdk.instance.deinitialize()

    /**
     * The callback sets result, and waitFor runs until it has; the !! cannot fail once the wait
     * has returned.
     */
    private fun arbiter(vararg bids: CloudXArbiterBid): CloudXArbiterResult {
        var result: CloudXArbiterResult? = null
        CloudX.arbiter(CloudXArbiterConfiguration.builder(*bids).build()) { result = it }
        waitFor("arbiter result") { result != null }
        return result!!
    }

    @Test
    fun severalBidsGoToTheArbiterEndpoint() {
        // The log already holds requests from earlier tests, so only the requests after this count
        // are checked.
        val before = server.received(AdServer.ARBITER).size
        val result = arbiter(levelPlay, pubMatic, custom, unpricedAdMob)

        // PubMatic's CPM of 5.0 is 0.005 per impression, above LevelPlay's 0.004.
        assertEquals(CloudXArbiterPlatform.PUBMATIC, result.platform)
        assertEquals(pubMatic.id, result.bidId)
        val sent = server.received(AdServer.ARBITER).drop(before)
        assertEquals(1, sent.size)
        val bids = JSONObject(sent.single().body).getJSONArray("bids")
        // The request keeps the bids in the order they were passed, including the unpriced one.
        assertEquals(listOf(levelPlay.id, pubMatic.id, custom.id, unpricedAdMob.id), List(bids.length()) { bids.getJSONObject(it).getString("bidId") })
        // Index 2 is the custom bid, so its platform name and precision are sent as given.
        assertEquals("MyExchange", bids.getJSONObject(2).getString("platformName"))
        assertEquals("EXACT", bids.getJSONObject(2).getString("precision"))
    }

    @Test
    fun noBidOrOneBidIsDecidedWithoutTheServer() {
        val before = server.received(AdServer.ARBITER).size
        // With no bids the result is NONE and has no bid id.
        val none = arbiter()
        assertEquals(CloudXArbiterPlatform.NONE, none.platform)
        assertNull(none.bidId)

        // A single bid wins as it is, even with no price of its own.
        val single = arbiter(unpricedAdMob)
        assertEquals(CloudXArbiterPlatform.ADMOB, single.platform)
        assertEquals(unpricedAdMob.id, single.bidId)

        // Neither call reached the endpoint: the log size is the same as before.
        assertEquals(before, server.received(AdServer.ARBITER).size)
    }

    @Test
    fun serverDownFallsBackToTheHighestPlaintextBid() {
        // A start against a server of its own, which then goes down.
        CXSdk.instance.deinitialize()
        // A key of its own gives this test its own server, so stopping that server leaves the
        // default one running. The server is stopped only after initialize, so the SDK has its
        // config but cannot reach the arbiter.
        BidTestHost.initialize(Robolectric.buildActivity(Activity::class.java).setup().get(), "bid-arbiter-down-key")
        BidTestHost.server("bid-arbiter-down-key").stop()

        // Fallback by local price: LevelPlay's 0.004 beats the custom bid's 0.0025, and the
        // unpriced AdMob bid is skipped. The order of the arguments does not matter.
        val result = arbiter(custom, unpricedAdMob, levelPlay)

        assertEquals(CloudXArbiterPlatform.LEVELPLAY, result.platform)
        assertEquals(levelPlay.id, result.bidId)

        // No bid priced locally: NONE.
        val none = arbiter(unpricedAdMob, CloudXArbiterBid.gam(adUnitId = "/1234/game"))
        assertEquals(CloudXArbiterPlatform.NONE, none.platform)
        assertNull(none.bidId)
    }
}
