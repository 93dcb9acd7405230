/*
 * Finds and caches metadata for mediator modules by loading each one's MetadataProvider object by
 * class name. metadataFor is the single lookup path: it checks a concurrent map and, on a miss,
 * builds a Found or Missing entry under a lock, so each name is resolved at most once per
 * resolver, failures included. resolve() with no arguments covers every AdMediator entry once,
 * lazily, while the set overload looks up only the given names. The loader function is a
 * constructor parameter that defaults to MediatorObjectLoader.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdMediator
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toConfigRequestString
import io.cloudx.sdk.mediator.CloudXMediatorMetadataProvider

import java.util.concurrent.ConcurrentHashMap

internal class MediatorMetadataResolver(
    private val loadObject: (className: String, logger: CloudXLogger) -> Any? =
        { className, logger -> MediatorObjectLoader.load(className, logger) }
) {
    private val logger: CloudXLogger = CXLogger.forComponent("MediatorMetadataResolver")
    private val cachedMetadata: ConcurrentHashMap<String, CachedMetadata> = ConcurrentHashMap()
    // Computed on the first resolve() call. Names whose provider is absent or fails to read are
    // dropped by mapNotNull.
    private val installedMetadata: List<MediatorMetadata> by lazy {
        AdMediator.entries.mapNotNull { mediator -> metadataFor(mediator.toConfigRequestString()) }
    }

    fun resolve(): List<MediatorMetadata> = installedMetadata

    fun resolve(mediatorNames: Set<String>): List<MediatorMetadata> =
        mediatorNames.mapNotNull { name -> metadataFor(name) }

    fun metadataFor(mediatorName: String): MediatorMetadata? =
        when (val cached = cachedMetadata[mediatorName] ?: synchronized(cachedMetadata) {
            // The map is read again inside the lock so that two threads missing the fast path do
            // not both load the provider. Missing is cached as well, so a failed name is never
            // retried by this resolver.
            cachedMetadata[mediatorName] ?: resolveMetadata(mediatorName).also {
                cachedMetadata[mediatorName] = it
            }
        }) {
            is CachedMetadata.Found -> cached.metadata
            CachedMetadata.Missing -> null
        }

    private fun resolveMetadata(mediatorName: String): CachedMetadata {
        // The name is inserted as-is. For example, "foo" becomes
        // io.cloudx.mediator.foo.MetadataProvider, so the name must match that package segment
        // exactly.
        val className = "io.cloudx.mediator.$mediatorName.MetadataProvider"
        // A loaded object that is not a CloudXMediatorMetadataProvider is treated the same as an
        // absent class.
        val provider = loadObject(className, logger) as? CloudXMediatorMetadataProvider
            ?: return CachedMetadata.Missing
        val metadata = provider.readMetadata(mediatorName) ?: return CachedMetadata.Missing
        logger.d(
            "Discovered mediator metadata: " +
                "name=${metadata.mediatorName}, " +
                "mediatorVersion=${metadata.mediatorVersion}, " +
                "mediatorSdkVersion=${metadata.mediatorSdkVersion}, " +
                "minimumSdkVersion=${metadata.minimumSdkVersion}, " +
                "minimumSdkVersionCode=${metadata.minimumSdkVersionCode}, " +
                "mediatorApiVersion=${metadata.mediatorApiVersion}"
        )
        return CachedMetadata.Found(metadata)
    }

    // Each getter runs mediator code. LinkageError is an Error, not an Exception, so it needs its
    // own catch to end up as null instead of escaping.
    private fun CloudXMediatorMetadataProvider.readMetadata(mediatorName: String): MediatorMetadata? =
        try {
            MediatorMetadata(
                mediatorName = mediatorName,
                mediatorVersion = mediatorVersion,
                mediatorSdkVersion = mediatorSdkVersion,
                minimumSdkVersion = minimumSdkVersion,
                minimumSdkVersionCode = minimumSdkVersionCode,
                mediatorApiVersion = mediatorApiVersion,
                extras = extras
            )
        } catch (e: LinkageError) {
            logger.e("Failed to read $mediatorName mediator metadata", e)
            null
        } catch (e: Exception) {
            // Provider getters run mediator code and may throw.
            logger.e("Failed to read $mediatorName mediator metadata", e)
            null
        }

    companion object {
        /**
         * Process-wide resolver, created on first access with the default loader.
         */
        val instance: MediatorMetadataResolver by lazy { MediatorMetadataResolver() }
    }
}
