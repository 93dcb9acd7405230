package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdWrapper
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds the single active [CloudXAdQualityGate] implementation (e.g. set by [AdQualityConnectorResolver]).
 *
 * Kept as a simple singleton; the `@Volatile` field ensures cross-thread visibility of the gate.
 */
internal object AdQualityGateHolder {

    private val logger = CXLogger.forComponent("AdQualityGateHolder")

    /** Optional ad-quality gate implementation. Null if none is registered. */
    @Volatile
    private var gate: CloudXAdQualityGate? = null

    /**
     * Sets the ad-quality gate, replacing any current one; null clears it.
     */
    fun register(newGate: CloudXAdQualityGate?) {
        // Re-registering the same instance is a no-op, so no duplicate log line is written.
        if (newGate === gate) return
        // This write does not take slotLock, so it can race with registerIfAbsent; the last write
        // wins.
        gate = newGate
        if (newGate != null) {
            logger.d("Ad-quality gate registered: ${newGate.javaClass.name}")
        } else {
            logger.d("Ad-quality gate cleared")
        }
    }

    /**
     * Registers [newGate] only if no gate is currently set (keeps explicit app-set gates as winners
     * over auto-loaded connector gates). Returns `true` if it was registered.
     */
    fun registerIfAbsent(newGate: CloudXAdQualityGate): Boolean = synchronized(slotLock) {
        // The check and the write sit under one lock, so two concurrent auto-registrations cannot
        // both succeed.
        if (gate != null) false else {
            gate = newGate
            logger.d("Ad-quality gate registered: ${newGate.javaClass.name}")
            true
        }
    }

    private val slotLock = Any()

    /**
     * Removes the active ad-quality gate (same as [register] with null).
     */
    fun clear() = register(null)

    /**
     * Current gate, or null if none.
     */
    fun get(): CloudXAdQualityGate? = gate

    // ---- Lifecycle notifiers ---------------------------------------------------------------
    // Each method looks up the current gate + this wrapper's request, then delegates to the
    // corresponding CloudXAdQualityGate callback.
    // CancellationException is always rethrown; all other Throwables are logged and swallowed.

    // Builds a one-shot revoke callback forwarding to the wrapper's revoker; later calls are ignored.
    fun buildRevoke(wrapper: AdWrapper): (String) -> Unit {
        // The flag is per returned callback, so each call to buildRevoke yields its own one-shot
        // revoke.
        val emitted = AtomicBoolean(false)
        return { reason ->
            if (emitted.compareAndSet(false, true)) {
                // The revoker is read when the callback fires, not when it is built; if it has
                // been cleared by then, nothing happens and the flag is still spent.
                runCatching { wrapper.adQualityRevoker?.invoke(reason) }
                    .onFailure { logger.e("Ad-quality revoke threw", it) }
            }
        }
    }

    fun notifyDisplayed(wrapper: AdWrapper) = notify(wrapper) { gate, req -> gate.onAdDisplayed(req) }
    fun notifyClicked(wrapper: AdWrapper)   = notify(wrapper) { gate, req -> gate.onAdClicked(req) }
    fun notifyClosed(wrapper: AdWrapper)    = notify(wrapper) { gate, req -> gate.onAdClosed(req) }
    /**
     * The gate is told first, while the request is still attached; clearing it afterwards makes
     * later notify calls on this wrapper no-ops.
     */
    fun notifyDestroyed(wrapper: AdWrapper) {
        notify(wrapper) { gate, req -> gate.onAdDestroyed(req) }
        wrapper.adQualityRequest = null
        wrapper.adQualityRevoker = null
    }

    private inline fun notify(wrapper: AdWrapper, block: (CloudXAdQualityGate, CloudXAdQualityRequest) -> Unit) {
        // With no gate or no request attached, the callback is skipped silently.
        val activeGate = gate ?: return
        val request = wrapper.adQualityRequest ?: return
        try {
            block(activeGate, request)
        } catch (cancellation: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed with the other failures.
            throw cancellation
        } catch (throwable: Throwable) {
            logger.e("Ad-quality gate lifecycle callback threw", throwable)
        }
    }
}
