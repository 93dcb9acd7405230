package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryApi
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The compatibility check of the library's adapter loading: the Mintegral and Unity Ads adapters
 * (adapter API 1, CloudX SDK 4.2.0 or later) are looked up by class name against an SDK whose
 * adapter API version or SDK version does not fit them, and are skipped with all their classes.
 */
@RunWith(RobolectricTestRunner::class)
class AdapterCompatibilityTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Has no endpoint URL; it exists only because resolveAdapterFactories takes a tracker.
     */
    private val tracker = MetricsTelemetryTracker(
        sdkBlockProvider = SDKBlockProvider(context),
        configPayload = "test",
        endpointUrl = null,
        api = MetricsTelemetryApi(context, "test-app-key"),
        trustedClock = TrustedClock(),
    )
    private val networks = setOf(AdNetwork.CloudX, AdNetwork.Mintegral, AdNetwork.UnityAds)

    /** This SDK's build facts, with the adapter API version or the SDK version replaced. */
    private fun sdk(adapterApi: Int? = null, version: Pair<String, Int>? = null): BuildInfoProvider {
        val own = BuildInfoProvider()
        // Every other build fact is delegated to this SDK's own provider.
        return object : BuildInfoProvider by own {
            override val adapterApiVersion = adapterApi ?: own.adapterApiVersion
            override val sdkVersion = version?.first ?: own.sdkVersion
            override val sdkVersionCode = version?.second ?: own.sdkVersionCode
        }
    }

    private fun resolve(buildInfo: BuildInfoProvider): AdapterFactories =
        (AdapterFactoryResolver(buildInfo = buildInfo).resolveAdapterFactories(networks, tracker)
            as CXResult.Success).value

    private fun AdapterFactories.loaded(network: AdNetwork) =
        network in initializers || network in adapterBidRequestExtrasProviders || network in interstitials ||
            network in rewardedAds || network in banners

    @Test
    fun adapterBuiltForAnotherAdapterApiIsSkipped() {
        // With this SDK's own versions both adapters load.
        val fitting = resolve(sdk())
        assertTrue(fitting.loaded(AdNetwork.Mintegral) && fitting.loaded(AdNetwork.UnityAds))

        // Both adapters are built for adapter API 1, so an SDK on API 2 rejects them.
        val factories = resolve(sdk(adapterApi = 2))
        for (network in listOf(AdNetwork.Mintegral, AdNetwork.UnityAds)) {
            assertEquals(AdapterCompatibility.AdapterApiVersionMismatch(1, 2), factories.compatibility.getValue(network))
            assertFalse(factories.loaded(network))
        }
        assertEquals(
            "Mintegral adapter API version (1) does not match SDK (2), skipping",
            factories.compatibility.getValue(AdNetwork.Mintegral).toFailureOrNull(AdNetwork.Mintegral)!!.error.message,
        )
        // The rest of the config still loads.
        assertTrue(AdNetwork.CloudX in factories.initializers)
    }

    @Test
    fun adapterNeedingANewerSdkIsSkipped() {
        // The version code reads major, minor and patch in groups of three digits: 4.1.9 is
        // 4_001_009, and 4.2.0 is 4_002_000.
        val factories = resolve(sdk(version = "4.1.9" to 4_001_009))
        for (network in listOf(AdNetwork.Mintegral, AdNetwork.UnityAds)) {
            assertEquals(AdapterCompatibility.MinimumSdkNotMet("4.2.0", "4.1.9"), factories.compatibility.getValue(network))
            assertFalse(factories.loaded(network))
        }
        assertEquals(
            "Unity Ads adapter requires CloudX SDK >= 4.2.0, current SDK is 4.1.9, skipping",
            factories.compatibility.getValue(AdNetwork.UnityAds).toFailureOrNull(AdNetwork.UnityAds)!!.error.message,
        )
        // Exactly the minimum fits.
        assertTrue(resolve(sdk(version = "4.2.0" to 4_002_000)).loaded(AdNetwork.Mintegral))
    }
}
