package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.initialization.AdapterMetadata
import io.cloudx.sdk.internal.mediator.MediatorMetadata
import io.cloudx.sdk.internal.wire.v2.PrivacyBlock
import io.cloudx.sdk.internal.wire.v2.SDKBlock
import android.content.Context
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appsetid.AppSetIdProvider
import io.cloudx.sdk.internal.deviceinfo.AndroidIdProvider
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.mediator.MediatorMetadataResolver
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.state.InstallIdProvider
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Payload of a config request. */
internal data class ConfigRequest(
    val id: String,
    val sdk: SDKBlock,
    val privacy: PrivacyBlock,
    val adapterMetadata: List<AdapterMetadata>,
    val mediatorMetadata: List<MediatorMetadata>,
    val forceTestMode: Boolean? = null,
)

/**
 * Builds a [ConfigRequest] for server communication.
 *
 * Consolidated function that assembles all SDK, privacy, adapter and mediator metadata
 * required for config requests. Runs four IO operations concurrently (SDK block creation,
 * advertising ID retrieval, AppSet ID peek, and install ID retrieval), then builds the
 * [ConfigRequest] from the awaited values. AndroidId is read synchronously.
 *
 * @param context Application context.
 * @param forceTestMode Force test mode on/off, or null to leave it unset.
 * @param pluginVersion Plugin version, or null.
 * @param sdkVersion SDK version.
 * @return [ConfigRequest] ready to serialize and send to the server.
 */
internal suspend fun createConfigRequest(
    context: Context,
    sessionId: String,
    forceTestMode: Boolean? = null,
    pluginVersion: String? = null,
    sdkVersion: String = "4.13.0",
    sdkBlockProvider: SDKBlockProvider = SDKBlockProvider(context, sdkVersion, pluginVersion),
    advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context),
    androidIdProvider: AndroidIdProvider = AndroidIdProvider.instance(context),
    appSetIdProvider: AppSetIdProvider = AppSetIdProvider.instance(context),
    installIdProvider: InstallIdProvider = InstallIdProvider.instance(context),
    privacyService: PrivacyService,
    adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.instance,
    mediatorMetadataResolver: MediatorMetadataResolver = MediatorMetadataResolver.instance
): ConfigRequest = coroutineScope {
    // Run four IO operations concurrently
    val sdkDeferred = async { sdkBlockProvider.create() }
    // Each call starts right away in this scope, so the four lookups overlap; coroutineScope fails
    // the whole request and cancels the rest if any one throws.
    val advertisingIdDeferred = async { advertisingIdProvider.getAdvertisingId() }
    // This only peeks at a value already held, so it can return null; blank or null ends up as an
    // absent ifs.
    val appSetIdDeferred = async { appSetIdProvider.peekAppSetId() }
    val installIdDeferred = async { installIdProvider.getInstallId() }

    // Await all async operations via deferred
    val sdkBlock = sdkDeferred.await()
    // Awaiting in a fixed order costs nothing: total wait is the slowest lookup, not the sum of
    // all four.
    val advertisingIdData = advertisingIdDeferred.await()
    val appSetId = appSetIdDeferred.await()
    // Android ID is read after the awaits, outside the async group, as a plain synchronous call.
    val installId = installIdDeferred.await()

    // AndroidId: sync read.
    val androidId = androidIdProvider.androidId

    // Build Privacy block from extracted data
    val privacyBlock = PrivacyBlock(
        deviceIFA = advertisingIdData?.advertisingId,
        deviceIFV = appSetId?.takeIf { it.isNotBlank() },
        androidId = androidId.takeIf { it.isNotBlank() },
        installId = installId,
        deviceLMT = advertisingIdData?.isLimitAdTrackingEnabled,
        deviceDNT = advertisingIdData?.isLimitAdTrackingEnabled,
        gdprApplies = privacyService.gdprApplies(),
        tcString = privacyService.tcString(),
        usPrivacy = privacyService.resolveUsPrivacyString(),
        gpp = privacyService.resolveGppString(),
        gppSid = privacyService.resolveGppSid(),
    )

    // Adapter and mediator metadata are resolved here, after the privacy block, not in parallel
    // with the IO lookups.
    ConfigRequest(
        id = sessionId,
        sdk = sdkBlock,
        privacy = privacyBlock,
        forceTestMode = forceTestMode,
        adapterMetadata = adapterMetadataResolver.resolve(),
        mediatorMetadata = mediatorMetadataResolver.resolve()
    )
}
