package io.cloudx.sdk.internal.testing

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Interceptor

/**
 * Internal hooks for debug and testing builds.
 */
@CXInternalTestingApi
object CXDebugConfig {

    private val logger = CXLogger.forComponent("CXDebugConfig")

    /**
     * Selects which CloudX init environment is used.
     *
     * Defaults to [CXInitServer.Production].
     */
    @JvmStatic
    var initServer: CXInitServer = CXInitServer.Production

    /**
     * Sinkhole rescue switch. Defaults to `true`. Setting it to `false` bumps
     * [sinkholeRescueEpoch].
     */
    @JvmStatic
    @Volatile
    var sinkholeRescueEnabled: Boolean = true
        set(value) {
            // The new value is stored before the epoch is bumped, so a reader that sees the new
            // epoch also sees the switch-off.
            field = value
            // Bump the epoch so code that captured the previous value can notice the switch-off.
            if (!value) {
                // Only the switch-off bumps the epoch; setting true, or setting false twice,
                // changes nothing a holder of the old epoch would miss, apart from an extra bump.
                sinkholeRescueEpoch.incrementAndGet()
            }
        }

    /**
     * Counter incremented every time [sinkholeRescueEnabled] is set to `false`.
     */
    @JvmStatic
    val sinkholeRescueEpoch: AtomicInteger = AtomicInteger(0)

    /**
     * Extra OkHttp [Interceptor]s for debug builds.
     *
     * Defaults to empty.
     */
    @JvmStatic
    var debugHttpInterceptors: List<Interceptor> = emptyList()

    /**
     * When `true`, cleartext OMID verification resources are allowed.
     *
     * Defaults to `false`.
     */
    @JvmStatic
    var allowCleartextOmidVerification: Boolean = false

    /**
     * When non-null, overrides whether test mode is used. `null` keeps the default behavior.
     *
     * Defaults to `null`.
     */
    @JvmStatic
    var forceTestMode: Boolean? = null

    /**
     * When non-null, reported instead of the real package name.
     *
     * Defaults to `null`.
     */
    @JvmStatic
    var packageNameOverride: String? = null

    /**
     * When non-null, asset path of a synthetic bid response used instead of a live one.
     *
     * Defaults to `null`.
     */
    @JvmStatic
    @Volatile
    var syntheticBidResponseAssetPath: String? = null

    /**
     * Optional control surface for VAST certification testing.
     *
     * Defaults to `null`.
     */
    @JvmStatic
    var vastCertControlSurface: VastCertControlSurface? = null

    /**
     * One-shot diagnostic fault. Cleared by [consumeHeldAdFault]. Default null.
     */
    @Volatile
    var heldAdFault: HeldAdFault? = null

    /**
     * When `true`, config may be applied mid-session. Defaults to `false`.
     */
    @JvmStatic
    @Volatile
    var inSessionConfigApplyEnabled: Boolean = false

    /**
     * Each fault is held at most once; setting a new value replaces any unconsumed one.
     */
    enum class HeldAdFault {
        NotReadyAtNextShow,
        PartnerExpiresOnNextStop,
    }

    /**
     * Direct test controls for VAST certification testing.
     */
    interface VastCertControlSurface {
        /** Simulate a user mute / unmute. */
        fun toggleMuted()

        /** Simulate a user CTA click. */
        fun clickCta()
    }

    /**
     * Logs first so the request is recorded even if the SDK shutdown throws.
     */
    @JvmStatic
    fun deinitialize() {
        logger.i("deinitialize()")
        CXSdk.instance.deinitialize()
    }

    /**
     * Consume a [HeldAdFault] iff it matches [fault]. Returns true if the consume
     * happened, false otherwise. Does NOT touch [heldAdFault] on a mismatch.
     */
    internal fun consumeHeldAdFault(fault: HeldAdFault): Boolean {
        // The check and the clear are two separate steps, so two concurrent callers can both see a
        // match and both return true for one fault.
        if (heldAdFault != fault) return false
        heldAdFault = null
        return true
    }

}
