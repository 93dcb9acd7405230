package io.cloudx.sdk.internal.privacy

import java.security.MessageDigest
import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.mediator.MediatorObjectLoader
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyHandler
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.mediator.MediatorParamsFactory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Returns the hex-encoded SHA-256 of the value's UTF-8 bytes. */
internal fun sha256Hex(value: String): String {
    val md = MessageDigest.getInstance("SHA-256")
    // toByteArray() defaults to UTF-8; each byte becomes two lowercase hex digits, giving 64
    // characters.
    return md.digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}

/**
 * Forwards GDPR and US Privacy consent changes to all available ad network adapters and mediators.
 *
 * Reads IAB TCF v2 consent strings from SharedPreferences and CCPA/US Privacy strings,
 * then pushes updates to all discovered ad network adapters via adapter-owned
 * [CloudXAdapterPrivacyHandler] implementations using reflection-based discovery.
 */
internal class PrivacyForwarder(
    private val context: Context,
    // Production defaults resolve to the shared provider instances.
    private val iabSharedPrefs: SharedPreferences = context.createIabSharedPreferences(),
    private val tcfProvider: TCFProvider = TCFProvider.instance(context),
    private val usPrivacyProvider: USPrivacyProvider = USPrivacyProvider.instance(context),
    private val gppProvider: GPPProvider = GPPProvider.instance(context),
    private val tracker: MetricsTelemetryTracker,
    private val mediatorNames: Set<String> = emptySet(),
    // The per-network consent resolved at SDK init. Freshness is checked at send time
    // against the current device consent: if the CMP says GDPR no longer applies, no
    // per-network consent is sent; if the consent string has changed since init, every
    // network is sent as not consented.
    private val gdprConsent: Config.GdprConsent? = null,
    adapterHandlersOverride: Map<AdNetwork, CloudXAdapterPrivacyHandler>? = null,
    mediatorHandlersOverride: Map<String, CloudXMediatorPrivacyHandler>? = null,
    /** Dispatcher for the per-handler fan-out, so handler calls run off the caller's thread. */
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    // Owned, cancellable scope for the SharedPreferences + manual-privacy listeners.
    // Cancelled in stopListening().
    private val listenerScope: CoroutineScope = ThreadUtils.createIOScope("PrivacyForwarder"),
) {
    private val logger = CXLogger.forComponent("PrivacyForwarder")

    companion object {
        // Shared by every PrivacyForwarder instance; serializes pushToAllHandlersLocked()
        // across all of them (see withLock there).
        private val pushMutex = Mutex()

        /** IAB privacy SharedPreferences keys whose change should re-push privacy. */
        internal val IAB_PRIVACY_KEYS = setOf(
            "IABTCF_TCString",
            "IABTCF_gdprApplies",
            "IABUSPrivacy_String",
            "IABGPP_HDR_GppString",
            "IABGPP_GppSID"
        )
    }

    /**
     * Discovery runs at most once per instance; handlers that fail to load are simply absent, and
     * an empty map makes pushes no-ops.
     */
    private val adapterHandlers by lazy {
        adapterHandlersOverride ?: discoverAdapterHandlers()
    }

    private val mediatorHandlers by lazy {
        mediatorHandlersOverride ?: discoverMediatorHandlers()
    }

    /** SharedPreferences listener for automatic IAB consent changes. */
    private val spListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in IAB_PRIVACY_KEYS) {
            // Keys outside IAB_PRIVACY_KEYS, including a null key from a preferences clear,
            // trigger no push.
            logger.d("IAB privacy key changed: $key — pushing privacy")
            pushPrivacyAsync()
        }
    }

    /**
     * The per-network consent to forward with the current privacy signal, or null
     * when none should be sent (not a GDPR app or CMP says GDPR doesn't apply).
     * When the device consent no longer matches what was resolved at init, every
     * network is reported as not consented.
     */
    private fun currentNetworkConsent(): Map<AdNetwork, Boolean>? {
        // No consent resolved at init means no per-network value is ever sent, regardless of what
        // the device now reports.
        val stored = gdprConsent ?: return null
        // Only an explicit false skips per-network consent; an unknown (null) gdprApplies still
        // falls through to the hash check.
        if (tcfProvider.gdprApplies() == false) {
            logger.d("Server network consent not sent: the CMP says GDPR no longer applies")
            return null
        }
        // TCF string wins when non-empty, otherwise the GPP string is used; both empty or null
        // gives a null hash, which never matches the stored hash and so counts as stale.
        val currentHash = (tcfProvider.tcString()?.takeIf { it.isNotEmpty() }
            ?: gppProvider.gppString())?.takeIf { it.isNotEmpty() }?.let(::sha256Hex)
        // A missing device string is treated like a changed one: the networks resolved at init are
        // kept as keys but all set to false, e.g. {A=true, B=false} becomes {A=false, B=false}.
        if (currentHash == null || currentHash != stored.tcStringHash) {
            logger.d("Server network consent is stale: device consent string differs from the one resolved at init; sending no consent")
            return stored.networks.mapValues { false }
        }
        return stored.networks
    }

    /** Discovers all adapter privacy handlers by attempting to load known ad network adapters. */
    private fun discoverAdapterHandlers(): Map<AdNetwork, CloudXAdapterPrivacyHandler> {
        // Networks with no adapter package prefix are skipped without trying to load anything.
        return AdNetwork.entries.mapNotNull { adNetwork ->
            adNetwork.toAdapterPackagePrefix()?.let { prefix ->
                val handler = AdapterObjectLoader.load(
                    className = "${prefix}PrivacyHandler",
                    logger = logger,
                    tracker = tracker
                ) as? CloudXAdapterPrivacyHandler

                // A class that loads but is not a CloudXAdapterPrivacyHandler is dropped here.
                handler?.let {
                    logger.d("Discovered privacy handler for ${adNetwork.networkName}")
                    adNetwork to it
                }
            }
        }.toMap()
    }

    /** Discovers mediator privacy handlers by attempting to load mediator classes. */
    private fun discoverMediatorHandlers(): Map<String, CloudXMediatorPrivacyHandler> {
        // Mediator discovery is limited to the names given at construction; an empty set yields no
        // mediator handlers.
        return mediatorNames.mapNotNull { name ->
            MediatorObjectLoader.load(
                className = "io.cloudx.mediator.$name.PrivacyHandler",
                logger = logger,
                tracker = tracker
            )?.let { instance ->
                (instance as? CloudXMediatorPrivacyHandler)?.let {
                    logger.d("Discovered privacy handler for $name mediator")
                    name to it
                }
            }
        }.toMap()
    }

    /** Fire-and-forget privacy push for SharedPreferences/manual privacy listeners. */
    private fun pushPrivacyAsync() {
        // After stopListening() cancels this scope, launch does not run the push, so late
        // preference changes are ignored.
        listenerScope.launch {
            pushToAllHandlers()
        }
    }

    /**
     * Taking the lock across the whole fan-out means a later push starts only after every handler
     * call of the earlier one has returned or failed.
     */
    private suspend fun pushToAllHandlers() = pushMutex.withLock {
        pushToAllHandlersLocked()
    }

    /** Must be called only while holding [pushMutex] (see [pushToAllHandlers] / [pushPrivacy]). */
    private suspend fun pushToAllHandlersLocked() = coroutineScope {
        // Settings are read once per push, so every handler in this round sees the same snapshot
        // even if preferences change mid-push.
        val settings = CXPrivacySettings(
            hasUserConsent = resolveHasUserConsent(),
            isDoNotSell = resolveIsDoNotSell(),
            manualHasUserConsent = ManualPrivacyState.hasUserConsent,
            manualIsDoNotSell = ManualPrivacyState.isDoNotSell,
        )
        // Effective per-network consent for this push (see currentNetworkConsent()).
        val networkConsent = currentNetworkConsent()
        // Reading the lazy handler maps here triggers reflective discovery on the first push,
        // inside the lock.
        logger.d("Pushing privacy to ${adapterHandlers.size} adapters and ${mediatorHandlers.size} mediators: $settings, networkConsent=$networkConsent")

        // The pushes run concurrently on [dispatcher], so one slow handler does not
        // serialize the rest.
        //
        // Each coroutine catches its own handler's failures so one handler cannot cancel
        // its sibling pushes or escape via awaitAll: cancellation is rethrown, and a
        // LinkageError from a dynamically loaded handler is logged like any exception.
        (adapterHandlers.map { (network, handler) ->
            async(dispatcher) {
                try {
                    // Each network gets its own entry from the per-network consent.
                    val params = AdapterParamsFactory.createPrivacyParams(
                        context,
                        settings.copy(networkHasUserConsent = networkConsent?.get(network)),
                        component = "${network}PrivacyHandler",
                    )
                    handler.updatePrivacySettings(params)
                } catch (e: CancellationException) {
                    // Rethrown so structured cancellation still reaches this coroutine; the
                    // generic Exception branch below would otherwise swallow it and leave awaitAll
                    // waiting on a push that should stop.
                    throw e
                } catch (e: LinkageError) {
                    logger.e("Failed to update privacy for $network", e)
                } catch (e: Exception) {
                    logger.e("Failed to update privacy for $network", e)
                }
            }
        } + mediatorHandlers.map { (mediatorName, handler) ->
            async(dispatcher) {
                try {
                    // Mediators receive the shared settings without any per-network consent entry.
                    val params = MediatorParamsFactory.createPrivacyParams(
                        context,
                        settings,
                        component = "${mediatorName}PrivacyHandler",
                    )
                    handler.updatePrivacySettings(params)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: LinkageError) {
                    logger.e("Failed to update privacy for $mediatorName mediator", e)
                } catch (e: Exception) {
                    logger.e("Failed to update privacy for $mediatorName mediator", e)
                }
            }
        }).awaitAll()
    }

    /**
     * Pushes current privacy settings to all available adapters and mediators.
     * Calls are serialized so an init push and a manual privacy change cannot be
     * delivered out of order.
     */
    fun pushPrivacy() {
        // Blocks the calling thread until every handler has been called; handler work itself runs
        // on [dispatcher], not on this thread.
        runBlocking {
            pushToAllHandlers()
        }
    }

    /** Resolves current user consent from the TCF and GPP providers. */
    internal fun resolveHasUserConsent(): Boolean? = resolvedHasUserConsent().value

    /** Resolves current do-not-sell status from the GPP and US Privacy providers. */
    internal fun resolveIsDoNotSell(): Boolean? = resolvedIsDoNotSell().value

    /** [resolveHasUserConsent] as a [ResolvedPrivacyFlag]. */
    internal fun resolvedHasUserConsent(): ResolvedPrivacyFlag =
        resolveGdprConsent(tcfProvider, gppProvider)

    /** [resolveIsDoNotSell] as a [ResolvedPrivacyFlag]. */
    internal fun resolvedIsDoNotSell(): ResolvedPrivacyFlag =
        resolveDoNotSell(gppProvider, usPrivacyProvider)

    /**
     * Starts listening for GDPR consent changes from IAB TCF and CCPA string updates.
     * Monitors SharedPreferences changes and automatically pushes updates to adapters.
     */
    fun startListening() {
        // The listener is held strongly by this instance, so registration lasts until
        // stopListening() unregisters it.
        iabSharedPrefs.registerOnSharedPreferenceChangeListener(spListener)
        // Listen for manual privacy overrides.
        ManualPrivacyState.onChanged = manualPrivacyListener
        logger.d("Started listening for privacy changes")
    }

    /** Manual privacy override listener; pushes asynchronously on [listenerScope]. */
    private val manualPrivacyListener: () -> Unit = {
        pushPrivacyAsync()
    }

    /** Stops listening for privacy changes and unregisters the SharedPreferences listener. */
    fun stopListening() {
        iabSharedPrefs.unregisterOnSharedPreferenceChangeListener(spListener)
        // Only clear the hook if it is still ours, so another instance's listener stays installed.
        if (ManualPrivacyState.onChanged === manualPrivacyListener) {
            ManualPrivacyState.onChanged = null
        }
        // Cancelling the scope also cancels any async pushes still queued or running from
        // listeners; synchronous pushPrivacy() calls are not affected.
        listenerScope.cancel()
        logger.d("Stopped listening for privacy changes")
    }
}
