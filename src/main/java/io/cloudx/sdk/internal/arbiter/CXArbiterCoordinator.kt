/*
 * Picks one winning bid from a CloudXArbiterConfiguration and reports it to a
 * CloudXArbiterListener. run launches a coroutine that skips the ArbiterService when there are
 * zero or one bids. With more bids it asks the service; if the service is missing or fails, the
 * best plaintext-priced bid wins. Every path ends in completeWithMetric and carries the id
 * generated for that run.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.highestPlaintextBid
import io.cloudx.sdk.internal.CXArbiterResult
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils

import java.util.UUID

import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The service provider is called once per run with two or more bids. The price-store provider is
 * called once per fallback selection.
 */
internal class CXArbiterCoordinator(
    /**
     * Returns the [ArbiterService] used to run the selection process.
     */
    private val arbiterServiceProvider: () -> ArbiterService? = {
        CXSdk.instance.sdkContext?.arbiterService
    },
    /**
     * Returns the [RealizedPriceStore] used when choosing a plaintext fallback
     * winner.
     */
    private val realizedPriceStoreProvider: () -> RealizedPriceStore? = {
        CXSdk.instanceOrNull?.sdkContext?.realizedPriceStore
    },
    private val scope: CoroutineScope = ThreadUtils.createMainScope("CXArbiterCoordinator"),
    private val metricsCollector: TelemetryMetricsCollector = TelemetryMetricsCollector.instance
) {

    private val logger: CloudXLogger = CXLogger.forComponent("CXArbiterCoordinator")

    // Returns at once and calls the listener later from the scope's coroutine. orchestrationId and
    // configPayloadToken reach only the service.
    fun run(
        configuration: CloudXArbiterConfiguration,
        listener: CloudXArbiterListener,
        orchestrationId: String? = null,
        configPayloadToken: String? = null
    ) {
        logger.i("arbiter(bidCount=${configuration.bids.size})")

        val id = UUID.randomUUID().toString()
        // Marked before launch, so the measured time includes any wait before the coroutine is
        // dispatched.
        val startTime = TimeSource.Monotonic.markNow()

        scope.launch {
            // An empty list still goes through fallbackResult, which logs an error and yields a
            // NONE result.
            if (configuration.bids.isEmpty()) {
                logger.d("arbiter has no bids, skipping service")
                completeWithMetric(
                    listener = listener,
                    result = fallbackResult(id, configuration),
                    startTime = startTime
                )
                return@launch
            }

            // A single bid wins outright, with no pricing or service call.
            if (configuration.bids.size == 1) {
                logger.d("arbiter has one bid, skipping service")
                completeWithMetric(
                    listener = listener,
                    result = resultFor(id, configuration.bids.first()),
                    startTime = startTime
                )
                return@launch
            }

            val service = arbiterServiceProvider()
            if (service == null) {
                logger.d("arbiter service unavailable, using plaintext fallback")
                completeWithMetric(
                    listener = listener,
                    result = fallbackResult(id, configuration),
                    startTime = startTime
                )
                return@launch
            }

            // A Success value is used as-is. A Failure is logged and replaced by the plaintext
            // fallback, so the listener never receives a failure.
            val result = when (
                val arbiterResult = service.runArbiter(id, configuration, orchestrationId, configPayloadToken)
            ) {
                is CXResult.Success -> arbiterResult.value
                is CXResult.Failure -> {
                    logger.w(
                        "arbiter comparison failed, using plaintext fallback: ${arbiterResult.error.formattedMessage}"
                    )
                    fallbackResult(id, configuration)
                }
            }

            completeWithMetric(
                listener = listener,
                result = result,
                startTime = startTime
            )
        }
    }

    private fun completeWithMetric(
        listener: CloudXArbiterListener,
        result: CloudXArbiterResult,
        startTime: TimeSource.Monotonic.ValueTimeMark
    ) {
        // The metric is tracked before onCompleted, so the listener's own work is excluded. A run
        // that took 12 ms is recorded as MethodArbiter(12).
        metricsCollector.track(TelemetryMetric.MethodArbiter(startTime.elapsedNow().inWholeMilliseconds))

        listener.onCompleted(result)
    }

    private fun fallbackResult(
        id: String,
        configuration: CloudXArbiterConfiguration
    ): CXArbiterResult {
        val bestBid = highestPlaintextBid(configuration.bids)
        // A null winner changes only the log level: an error for no bids, a warning when no bid
        // can be priced. It still maps to a NONE result.
        if (bestBid == null) {
            if (configuration.bids.isEmpty()) {
                logger.e("arbiter failed: no bids supplied")
            } else {
                logger.w("arbiter: no locally priceable bid among ${configuration.bids.size} candidates, returning NONE")
            }
        }
        return resultFor(id, bestBid)
    }

    // A null bid gives platform NONE, platformName "NONE", a null bidId and empty extras.
    // Otherwise the bid's own fields are used.
    private fun resultFor(id: String, selectedBid: CloudXArbiterBid?): CXArbiterResult =
        CXArbiterResult(
            id = id,
            platform = selectedBid?.platform ?: CloudXArbiterPlatform.NONE,
            platformName = selectedBid?.platformName
                ?: CloudXArbiterPlatform.NONE.name,
            bidId = selectedBid?.id,
            extras = selectedBid?.extras ?: emptyMap()
        )

    /**
     * Plaintext fallback selection with recorded realized prices.
     */
    fun highestPlaintextBid(
        bids: List<CloudXArbiterBid>
    ): CloudXArbiterBid? = highestPlaintextBid(
        bids,
        realizedPriceStoreProvider()
    )
}
