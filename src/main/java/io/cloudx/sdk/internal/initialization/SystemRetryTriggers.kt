/*
 * SystemRetryTriggers calls onTrigger when the default network or the app's foreground lifecycle
 * reports a change that its filter accepts, and it answers allowsTimedRetry from the process
 * lifecycle state, falling back to isForeground. start registers each observer under lock only if
 * none is held, so repeated calls add nothing and their onTrigger is ignored. stop snapshots and
 * clears the held observers under the same lock, then unregisters them outside it. Lifecycle work
 * always goes through ThreadUtils.runOnMain, so a stop may run before the posted registration
 * does.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.AppForeground
import io.cloudx.sdk.internal.util.ThreadUtils

/**
 * [RetryTriggers] that watches network changes and the app's foreground state.
 */
internal class SystemRetryTriggers(
    context: Context,
    private val ownerLifecycle: () -> Lifecycle = { ProcessLifecycleOwner.get().lifecycle },
    private val processState: () -> Lifecycle.State = { ownerLifecycle().currentState },
    private val isForeground: () -> Boolean = { AppForeground.isStarted() },
) : RetryTriggers {

    private val appContext: Context = context.applicationContext
    private val logger = CXLogger.forComponent("SystemRetryTriggers")
    private val lock = Any()

    // Guarded by [lock].
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var lifecycleObserver: LifecycleEventObserver? = null
    // Records which source the observer was added to, the owner lifecycle or AppForeground, so
    // stop removes it from that same one.
    private var registeredWithOwner = false

    private fun connectivityManager(): ConnectivityManager? =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private val NetworkCapabilities.isValidated: Boolean
        get() = hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

    // The callback runs on a ConnectivityManager thread.
    private fun registerNetwork(onTrigger: () -> Unit): ConnectivityManager.NetworkCallback? {
        // Returns null without a ConnectivityManager, which leaves networkCallback null so a later
        // start tries again.
        val manager = connectivityManager() ?: return null
        return runCatching {
            // The active network and its validated flag are read before registering and form the
            // filter's baseline for the replayed callbacks.
            val activeAtRegistration = manager.activeNetwork
            val validatedAtRegistration =
                activeAtRegistration?.let { manager.getNetworkCapabilities(it)?.isValidated }
            val filter = NetworkChangeFilter(activeAtRegistration, validatedAtRegistration)
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    if (filter.onAvailable(network)) onTrigger()
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    capabilities: NetworkCapabilities,
                ) {
                    if (filter.onCapabilitiesChanged(network, capabilities.isValidated)) {
                        onTrigger()
                    }
                }

                override fun onLost(network: Network) {
                    // Losing a network never triggers; it only updates the filter's state.
                    filter.onLost(network)
                }
            }
            // onAvailable replays currently-active networks too; the filter drops them.
            manager.registerDefaultNetworkCallback(callback)
            // Any failure while querying or registering is logged and yields null instead of
            // throwing out of start.
            callback
        }.onFailure { error ->
            logger.w("Could not observe connectivity: ${error.message}")
        }.getOrNull()
    }

    override fun allowsTimedRetry(): Boolean {
        // Any exception from processState counts as no state, e.g. RESUMED gives true, CREATED
        // gives false, INITIALIZED defers to isForeground.
        val state = runCatching { processState() }.getOrNull()
        // No usable lifecycle state; fall back to isForeground.
        return if (state == null || state == Lifecycle.State.INITIALIZED) {
            // If isForeground throws, timed retries stay allowed rather than blocked.
            runCatching { isForeground() }.getOrDefault(true)
        } else {
            allowsTimedRetry(state)
        }
    }

    override fun start(onTrigger: () -> Unit) {
        synchronized(lock) {
            if (networkCallback == null) networkCallback = registerNetwork(onTrigger)
            if (lifecycleObserver == null) registerForeground(onTrigger)
        }
    }

    override fun stop() {
        val networkCallbackToRemove: ConnectivityManager.NetworkCallback?
        val observerToRemove: LifecycleEventObserver?
        val removeFromOwner: Boolean
        // Platform unregistration and main-thread posting happen after the lock is released, using
        // the snapshotted values.
        synchronized(lock) {
            networkCallbackToRemove = networkCallback
            observerToRemove = lifecycleObserver
            removeFromOwner = registeredWithOwner
            networkCallback = null
            lifecycleObserver = null
            registeredWithOwner = false
        }
        networkCallbackToRemove?.let { callback ->
            runCatching { connectivityManager()?.unregisterNetworkCallback(callback) }
        }
        observerToRemove?.let { observer ->
            ThreadUtils.runOnMain {
                if (removeFromOwner) {
                    runCatching { ownerLifecycle().removeObserver(observer) }
                } else {
                    runCatching { AppForeground.removeObserver(observer) }
                }
            }
        }
    }

    private fun registerForeground(onTrigger: () -> Unit) {
        val filter = ForegroundFilter()
        val observer = LifecycleEventObserver { _, event ->
            if (filter.isTrigger(event)) onTrigger()
        }
        // Set synchronously, before the main-thread post, so start sees an observer as present and
        // stop can cancel the pending registration.
        lifecycleObserver = observer
        // Lifecycle observers are added on the main thread.
        ThreadUtils.runOnMain {
            runCatching {
                // If ownerLifecycle throws, or its owner is still INITIALIZED, AppForeground is
                // observed instead.
                val ownerRegistration = runCatching { ownerLifecycle() }
                    .getOrNull()
                    // An owner still in INITIALIZED is not used; AppForeground is observed instead.
                    ?.takeIf { it.currentState != Lifecycle.State.INITIALIZED }
                val backedByOwner = synchronized(lock) {
                    // A stop() that already ran dropped this observer. Registering now would
                    // leak it for good, since nothing would ever remove it.
                    if (lifecycleObserver !== observer) return@runOnMain
                    (ownerRegistration != null).also { registeredWithOwner = it }
                }
                // ownerRegistration is non-null whenever backedByOwner is true, so the non-null
                // assertion below holds.
                if (backedByOwner) {
                    // addObserver replays events up to the current state synchronously, so that
                    // replay happens inside filter.registering.
                    filter.registering { ownerRegistration!!.addObserver(observer) }
                } else {
                    filter.registering { AppForeground.addObserver(observer) }
                }
            }.onFailure { error ->
                logger.w("Could not observe foreground: ${error.message}")
            }
        }
    }
}
