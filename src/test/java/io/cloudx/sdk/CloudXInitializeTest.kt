/*
 * Tests CloudX.initialize against a local AdServer loaded with a settings file, with the SDK
 * pointed at it through CXDebugConfig. Each test calls serve, then the initialize helper, which
 * runs the main looper until the Outcome listener records a configuration or an error. It then
 * checks the result, isInitialized, and how many config requests the server logged. setUp and
 * tearDown deinitialize the SDK around every test, and tearDown also stops whichever server serve
 * stored.
 */
package io.cloudx.sdk

import adserver.AdServer
import android.os.Looper
import io.cloudx.sdk.internal.config.MissingAuctionEndpointException
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** CloudX.initialize against the ad-server stand-in, through the library's own init path. */
@RunWith(RobolectricTestRunner::class)
class CloudXInitializeTest {

    /**
     * Kept so tearDown can stop it; it stays null when a test never calls serve.
     */
    private var server: AdServer? = null

    /**
     * Settings come from src/test/resources/init; the started server is stored and made the SDK's
     * init server before the test initializes.
     */
    private fun serve(settings: String): AdServer =
        AdServer(File("src/test/resources/init/$settings")).start().also {
            server = it
            CXDebugConfig.initServer = CXInitServer.Custom(it.configUrl)
        }

    // Another test of this JVM may have left the SDK initialized.
    @Before
    fun setUp() = CXDebugConfig.deinitialize()

    @After
    fun tearDown() {
        CXDebugConfig.deinitialize()
        server?.stop()
    }

    /**
     * Records whichever answer arrives; done becomes true once either field is set.
     */
    private class Outcome : CloudXInitializationListener {
        var configuration: CloudXSdkConfiguration? = null
        var error: CloudXError? = null
        val done get() = configuration != null || error != null
        override fun onInitialized(configuration: CloudXSdkConfiguration) { this.configuration = configuration }
        override fun onInitializationFailed(error: CloudXError) { this.error = error }
    }

    /** Calls CloudX.initialize and runs the main looper (where the listener is called) until it answers. */
    private fun initialize(appKey: String, timeoutMs: Long = 20_000): Outcome {
        val outcome = Outcome()
        CloudX.initialize(
            RuntimeEnvironment.getApplication(),
            CloudXInitializationConfiguration.builder(appKey).build(),
            outcome,
        )
        // Wall-clock deadline: each pass idles the main looper so queued listener calls run, then
        // sleeps 10 ms so background work can progress.
        val end = System.currentTimeMillis() + timeoutMs
        while (!outcome.done) {
            check(System.currentTimeMillis() < end) { "no init outcome" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return outcome
    }

    @Test
    fun initializesWithTheServedAdUnits() {
        val server = serve("init-ok.json")
        val outcome = initialize("init-ok-key")
        assertNull(outcome.error)
        // The configured units must be exactly banner and interstitial.
        assertEquals(setOf("banner", "interstitial"), outcome.configuration!!.adUnitConfigurations.keys)
        assertTrue(CloudX.isInitialized())
        val request = server.received(AdServer.CONFIG).single()
        // The app key travels as a bearer token in the config request's authorization header.
        assertEquals("Bearer init-ok-key", request.headers["authorization"])
    }

    @Test
    fun unknownAppKeyFailsWithInvalidAppKeyAndNoRetry() {
        val server = serve("init-ok.json")
        val error = initialize("not-a-known-key").error!!
        assertEquals(CloudXErrorCode.INVALID_APP_KEY, error.code)
        assertFalse(CloudX.isInitialized())
        // A single logged config request shows the failure was not retried.
        assertEquals(1, server.received(AdServer.CONFIG).size)
    }

    @Test
    fun configWithoutAuctionEndpointFailsAsInvalidResponse() {
        val server = serve("init-no-auction-endpoint.json")
        val error = initialize("init-no-auction-key").error!!
        assertEquals(CloudXErrorCode.NETWORK_INVALID_RESPONSE, error.code)
        // The cause keeps the specific exception even though the code is the general
        // invalid-response one.
        assertTrue(error.cause is MissingAuctionEndpointException)
        assertFalse(CloudX.isInitialized())
        assertEquals(1, server.received(AdServer.CONFIG).size)
    }

    @Test
    fun rateLimitedConfigIsRetriedAfterRetryAfter() {
        val server = serve("init-rate-limited.json")
        val started = System.currentTimeMillis()
        val outcome = initialize("init-rate-limited-key")
        // The elapsed time spans the whole initialize call, including the wait before the retry.
        val elapsed = System.currentTimeMillis() - started
        assertNull(outcome.error)
        // Two config requests: the rate-limited one and its retry.
        assertEquals(2, server.received(AdServer.CONFIG).size)
        // Retry-After is 4 s; the backoff's own first delay is at most 2.4 s.
        assertTrue("retried after ${elapsed}ms", elapsed >= 4_000)
    }
}
