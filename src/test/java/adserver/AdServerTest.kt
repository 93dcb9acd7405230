/*
 * Starts the local ad server and makes the two calls in the order the library makes them: a config
 * request first, then an auction request to the URL that the config reply names, carrying the
 * configPayload from that reply. The test checks the status codes, the auction endpoint, the first
 * bid of the first seat, and the body the server last parsed. The second call depends on values
 * read from the first reply, so the two requests can't be swapped.
 */
package adserver

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The stand-in answers a config request and an auction request shaped as the library sends them. */
class AdServerTest {

    private val client = OkHttpClient()

    /**
     * Sends a blocking POST with a bearer header and a JSON body. The response is read inside
     * `use`, which closes it, and the result pairs the status code with the body text.
     */
    private fun post(url: String, body: JSONObject) = client.newCall(
        Request.Builder().url(url)
            .header("Authorization", "Bearer example-app-key")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
    ).execute().use { it.code to it.body!!.string() }

    @Test
    fun configThenAuction() {
        // `use` stops the server when the block ends, even when an assertion fails, so every test
        // leaves no listener behind.
        AdServer().start().use { server ->
            val (configCode, configBody) = post(server.configUrl, JSONObject()
                .put("id", "session-1").put("sdk", JSONObject()).put("privacy", JSONObject())
                .put("adapters", org.json.JSONArray()).put("mediators", org.json.JSONArray()))
            assertEquals(200, configCode)
            val config = JSONObject(configBody)
            val auctionUrl = config.getString("auctionEndpointURL")
            assertEquals(server.baseUrl + AdServer.AUCTION, auctionUrl)

            // The configPayload is passed through exactly as the config reply gave it, not built
            // here.
            val (bidCode, bidBody) = post(auctionUrl, JSONObject()
                .put("id", "auction-1").put("configPayload", config.getString("configPayload"))
                .put("load", JSONObject().put("adUnitId", "interstitial").put("format", "interstitial")))
            assertEquals(200, bidCode)
            val bid = JSONObject(bidBody).getJSONArray("seatbid").getJSONObject(0).getJSONArray("bid").getJSONObject(0)
            assertEquals("MRAID", bid.getJSONObject("ext").getString("crtype"))
            assertTrue(bid.getString("adm").contains("mraid"))
            // lastBidRequest holds the last auction body the server received, so its id must be
            // the one just posted.
            assertEquals("auction-1", server.lastBidRequest!!.getString("id"))
        }
    }
}
