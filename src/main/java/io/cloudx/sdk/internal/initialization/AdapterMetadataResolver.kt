package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toAdapterPackagePrefix

/**
 * Reads metadata constants from every available adapter and aggregates them into a snapshot
 * list. Adapters that aren't bundled at runtime simply contribute nothing — the list shrinks,
 * no exception.
 *
 * Each adapter ships a `<X>MetadataProvider` singleton implementing
 * [CloudXAdapterMetadataProvider]; the resolver loads it via [AdapterObjectLoader] and reads its
 * constants. The AppLovin network is skipped.
 */
internal class AdapterMetadataResolver {
    private val logger = CXLogger.forComponent("AdapterMetadataResolver")

    /**
     * Built once on first access, so adapters bundled or unbundled later are never re-scanned; an
     * empty list means no adapter provider loaded, not an error.
     */
    private val cachedMetadata: List<AdapterMetadata> by lazy {
        AdNetwork.entries.mapNotNull { network ->
            when (network) {
                // AppLovin is excluded from discovery, so metadataFor(AppLovin) always returns
                // null.
                AdNetwork.AppLovin -> null

                else -> network.toAdapterPackagePrefix()?.let { prefix ->
                    val provider = AdapterObjectLoader.load(
                        className = "${prefix}MetadataProvider",
                        logger = logger,
                    ) as? CloudXAdapterMetadataProvider ?: return@mapNotNull null
                    // Logging happens only for providers that loaded and matched the interface; a
                    // class that loads but is not a CloudXAdapterMetadataProvider is dropped
                    // silently here.
                    logger.d(
                        "Discovered adapter metadata: network=${network.networkName}, " +
                            "adapterVersion=${provider.adapterVersion}, " +
                            "networkSdkVersion=${provider.networkSdkVersion}, " +
                            "minimumSdkVersion=${provider.minimumSdkVersion}, " +
                            "minimumSdkVersionCode=${provider.minimumSdkVersionCode}, " +
                            "adapterApiVersion=${provider.adapterApiVersion}, " +
                            "extras=${provider.getExtras()}"
                    )
                    // Values are read once from the provider and kept in the snapshot, so later
                    // changes on the provider object are not reflected.
                    AdapterMetadata(
                        network = network,
                        adapterVersion = provider.adapterVersion,
                        networkSdkVersion = provider.networkSdkVersion,
                        minimumSdkVersion = provider.minimumSdkVersion,
                        minimumSdkVersionCode = provider.minimumSdkVersionCode,
                        adapterApiVersion = provider.adapterApiVersion,
                        extras = provider.getExtras(),
                    )
                }
            }
        }
    }

    /**
     * Linear scan over a list of at most one entry per network; returns null for skipped,
     * unbundled or unprefixed networks.
     */
    fun metadataFor(network: AdNetwork): AdapterMetadata? = cachedMetadata.firstOrNull { it.network == network }
    fun resolve(): List<AdapterMetadata> = cachedMetadata

    companion object {
        /**
         * Process-wide shared resolver, so the lazy metadata scan runs at most once across callers
         * using instance.
         */
        val instance: AdapterMetadataResolver by lazy { AdapterMetadataResolver() }
    }
}
