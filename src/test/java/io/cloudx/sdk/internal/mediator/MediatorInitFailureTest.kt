/*
 * Runs the real mediator initialization for one configured "admob" mediator, with the admob
 * initializer class swapped for a test initializer and the error telemetry wired to a local ad
 * server. initialize() blocks until initialization completes and returns the resolved factories.
 * The error event is sent separately, so reportedError() polls the server for it. Each test then
 * checks the reported message and that the factories still hold admob.
 */
package io.cloudx.sdk.internal.mediator

import adserver.AdServer
import android.os.Bundle
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.PendingEventJsonLine
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.telemetry.EventTelemetryApi
import io.cloudx.sdk.internal.telemetry.EventTelemetryEndpoints
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryApi
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.PendingTelemetryEvent
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import io.cloudx.sdk.mediator.CloudXMediatorInitParams
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXMediatorThreadRequirement
import io.cloudx.sdk.toCloudXError
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A configured mediator whose initializer fails (reports a failure, or never answers within its
 * hard timeout): the failure is reported as an error event, init still completes, and the
 * mediator's factories stay in place for its loads.
 */
@RunWith(RobolectricTestRunner::class)
class MediatorInitFailureTest {

    /**
     * JUnit 4 makes a new instance for each test method, so each test starts its own server with
     * an empty received list; tearDown stops it.
     */
    private val server = AdServer(File(AdServer.DEFAULT_SETTINGS)).start()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The same path is joined to the server's base URL as the tracker's error endpoint and is
     * polled in reportedError, so both sides always name one endpoint.
     */
    private val errorPath = AdServer.eventPath("sdkErrorEndpointURL")

    @After
    fun tearDown() = server.stop()

    /**
     * hardInitTimeoutMs goes unchanged into the Config.Mediator; null passes no timeout of the
     * test's own.
     */
    private fun initialize(initializer: CloudXMediatorInitializer, hardInitTimeoutMs: Long? = null): MediatorFactories {
        // Both trackers share this clock and this SDK block provider.
        val clock = TrustedClock()
        val sdkBlock = SDKBlockProvider(context)
        // Only the error endpoint is set, so the error event is the only event that reaches the
        // server. Pending events are stored as JSON lines under filesDir, and the store's reader
        // fails through checkNotNull on a line it cannot parse.
        val events = EventTelemetryTracker(
            sdkBlockProvider = sdkBlock,
            configPayload = "test",
            endpoints = EventTelemetryEndpoints(
                init = null, bidReq = null, loadSuccess = null, loss = null, orchestrationStart = null,
                mediatorAttempt = null, orchestratorSelection = null, impression = null, click = null,
                reward = null, error = server.baseUrl + errorPath, adRevenue = null, gamAuctionResult = null,
            ),
            api = EventTelemetryApi(context, "example-app-key"),
            pendingEventStore = CXPendingEventStore(
                File(context.filesDir, "pending-events"),
                PendingEventJsonLine,
                { line -> checkNotNull(PendingTelemetryEvent.fromJsonLine(line)) },
            ),
            trustedClock = clock,
        )
        // With a null endpoint URL, metrics are built but have no server to go to.
        val metrics = MetricsTelemetryTracker(
            sdkBlockProvider = sdkBlock,
            configPayload = "test",
            endpointUrl = null,
            api = MetricsTelemetryApi(context, "example-app-key"),
            trustedClock = clock,
        )
        // The admob stand-in's classes, except for its initializer.
        val resolver = MediatorFactoryResolver(loadObject = { className, logger, tracker ->
            if (className == "io.cloudx.mediator.admob.Initializer") initializer
            else MediatorObjectLoader.load(className, logger, tracker)
        })
        // runBlocking holds the test thread until resolveAndInitialize returns, so the elapsed
        // time the timeout test measures covers the whole initialization.
        return runBlocking {
            MediatorInitializerService(factoryResolver = resolver).resolveAndInitialize(
                context = context,
                configuredMediators = listOf(Config.Mediator("admob", Bundle(), hardInitTimeoutMs)),
                testMode = false,
                metricsTelemetryTracker = metrics,
                eventTelemetryTracker = events,
            )
        }
    }

    /**
     * Polls every 20 ms for up to 10 seconds and fails with "no error event" if nothing arrives in
     * that time.
     */
    private fun reportedError(): String {
        val end = System.currentTimeMillis() + 10_000
        while (server.received(errorPath).isEmpty()) {
            check(System.currentTimeMillis() < end) { "no error event" }
            Thread.sleep(20)
        }
        // Expects exactly one POST, since single() throws on two. It returns the message of the
        // first event in that POST's JSON batch.
        return JSONArray(server.received(errorPath).single().body).getJSONObject(0).getString("message")
    }

    @Test
    fun reportedFailureIsTrackedAndTheFactoriesStay() {
        // The initializer reports failure at once from inside initialize. ANY sets no thread
        // requirement for the call.
        val factories = initialize(object : CloudXMediatorInitializer() {
            override val initThreadRequirement = CloudXMediatorThreadRequirement.ANY
            override fun initialize(params: CloudXMediatorInitParams) =
                params.listener.onInitializationFailed(
                    CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toCloudXError("SDK refused to start"), Bundle(),
                )
        })

        // Each call re-reads the same single POST. The message starts with the mediator name and
        // then carries the initializer's own error text.
        assertTrue(reportedError().startsWith("Mediator initialization failed: admob - "))
        assertTrue(reportedError().contains("SDK refused to start"))
        // A failed init does not remove the mediator's interstitial factory.
        assertTrue("admob" in factories.interstitials)
    }

    @Test
    fun silentInitializerTimesOutAtItsHardTimeout() {
        val started = System.currentTimeMillis()
        val factories = initialize(object : CloudXMediatorInitializer() {
            override val initThreadRequirement = CloudXMediatorThreadRequirement.ANY
            // The listener is never called, so only the 300 ms hard timeout can end this
            // mediator's initialization.
            override fun initialize(params: CloudXMediatorInitParams) = Unit
        }, hardInitTimeoutMs = 300)

        // The 5 second bound shows that init returned close to the 300 ms timeout instead of
        // waiting much longer.
        assertTrue(System.currentTimeMillis() - started < 5_000)
        assertTrue(reportedError().contains("admob mediator initialization timed out after 300ms"))
        // After the timeout, the initializer map still holds exactly admob.
        assertEquals(setOf("admob"), factories.initializers.keys)
    }
}
