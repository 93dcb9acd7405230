/*
 * Runs one shared Mintegral SDK startup for the CloudX adapter and gives every initialize caller
 * its outcome. The first caller checks the server extras, sets debug mode and the channel code,
 * then does one of two things. It calls the SDK's init directly, or, if the probe reports another
 * mediator's init in flight, it polls that init instead. Callers that arrive while startup runs
 * wait in pending until resolve flips completed and notifies them, and later callers replay the
 * cached outcome. Background coroutines on probeScope poll within a time cap, so a result can
 * still arrive if the SDK callback never reaches this listener.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle

import androidx.annotation.Keep

import com.mbridge.msdk.MBridgeConstans
import com.mbridge.msdk.MBridgeSDK
import com.mbridge.msdk.foundation.same.net.Aa
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR
import io.cloudx.sdk.CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer

import kotlinx.coroutines.SupervisorJob

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@Keep
object Initializer : CloudXAdapterInitializer() {

    /**
     * Flipped once, by resolve's compareAndSet. Once it is true, pending is empty and
     * completedSuccess and completedError hold the outcome to replay.
     */
    internal val completed = AtomicBoolean(false)

    /**
     * Set true on each success path, including the early status check. No failure path sets it.
     */
    internal val initialized = AtomicBoolean(false)
    /**
     * Flipped inside the pending lock and never reset, so only the first caller that gets past the
     * completed check runs startup.
     */
    private val started = AtomicBoolean(false)
    /**
     * Also serves as the lock for the whole start/queue/resolve sequence.
     */
    private val pending = mutableListOf<CloudXAdapterInitListener>()
    /**
     * Written inside the pending lock right after completed flips. replay reads both fields while
     * holding the same lock.
     */
    @Volatile
    private var completedSuccess = false
    @Volatile
    private var completedError: CloudXError? = null

    /**
     * These four are internal vars, so they can be replaced. With the defaults, a poll loop makes
     * about 100 checks (10_000 / 100) before it gives up.
     */
    internal var foreignInitProbe: MintegralForeignInitProbe = DefaultMintegralForeignInitProbe()
    internal var pollIntervalMs: Long = 100L
    internal var awaitCapMs: Long = 10_000L
    /**
     * The SupervisorJob keeps one failed poll coroutine from cancelling the others.
     */
    internal var probeScope: kotlinx.coroutines.CoroutineScope = kotlinx.coroutines.CoroutineScope(SupervisorJob())

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger
        val context = params.context
        val adapterConfig = params.serverExtras
        val testMode = params.testMode

        synchronized(pending) {
            // The status check runs before the cached state, so a caller gets an answer at once
            // even when resolve has not run yet.
            if (mbridgeStatusCompleted()) {
                logger.d("Mintegral SDK already initialized (status COMPLETED)")
                initialized.set(true)
                listener.onInitialized()
                return
            }
            if (completed.get()) {
                logger.d("Mintegral SDK init already resolved; replaying cached result")
                replay(listener)
                return
            }
            // Every later caller waits here until resolve notifies the queue.
            if (started.compareAndSet(false, true).not()) {
                logger.d("Mintegral SDK init in flight; queueing listener")
                pending += listener
                return
            }
            // The first caller also queues itself, so resolve notifies it the same way as everyone
            // else.
            pending += listener
        }

        // Null and empty both fail. Because started stays true, later callers get this failure
        // replayed.
        val appId = adapterConfig.getMintegralAppId().takeUnless { it.isNullOrEmpty() } ?: run {
            val errorMessage = "Mintegral appId is null or empty"
            logger.e(errorMessage)
            resolve(false, ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(errorMessage))
            return
        }

        val appKey = adapterConfig.getMintegralAppKey().takeUnless { it.isNullOrEmpty() } ?: run {
            val errorMessage = "Mintegral appKey is null or empty"
            logger.e(errorMessage)
            resolve(false, ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(errorMessage))
            return
        }

        // This is a global SDK flag, and only the caller that starts startup sets it.
        MBridgeConstans.DEBUG = testMode

        // Runs before init. A failure here only logs a warning and does not stop startup.
        setChannelCode(logger)

        val mBridgeSDK = MBridgeSDKFactory.getMBridgeSDK()
        logger.d("Initializing Mintegral SDK v17.1.91 with appId: $appId, testMode: $testMode")

        val sdkConfigurationMap = mBridgeSDK.getMBConfigurationMap(appId, appKey)

        // Only an explicit true from the probe leads to polling. False, null, or a thrown
        // exception falls through to a direct init.
        if (runCatching { foreignInitProbe.isInitInFlight(mBridgeSDK) }.getOrElse {
                logger.w("Foreign-init probe threw: ${it.message}; falling through to direct init")
                null
            } == true) {
            logger.i("CloudX detected a foreign Mintegral init in flight; yielding and polling for it to settle")
            pollForeignInitAndResolve(mBridgeSDK, logger)
            return
        }

        callSdkInit(mBridgeSDK, sdkConfigurationMap, context.applicationContext, logger)
    }

    private fun callSdkInit(
        mBridgeSDK: MBridgeSDK,
        sdkConfigurationMap: Map<String, String>,
        appContext: Context,
        logger: CloudXLogger,
    ) {
        // If init throws synchronously, the failure is resolved here. If a callback has already
        // resolved, this second resolve does nothing.
        runCatching {
            mBridgeSDK.init(sdkConfigurationMap, appContext, object : SDKInitStatusListener {
                override fun onInitFail(errorMessage: String?) {
                    val error = errorMessage ?: "Unknown initialization error"
                    logger.e("Mintegral SDK failed to initialize: $error")
                    resolve(false, ADAPTER_INITIALIZATION_ERROR.toCloudXError(error))
                }

                override fun onInitSuccess() {
                    logger.d("Mintegral SDK v17.1.91 initialized successfully")
                    initialized.set(true)
                    resolve(true, null)
                }
            })
        }.onFailure { e ->
            logger.e("Mintegral SDK init threw: ${e.message}")
            resolve(false, ADAPTER_INITIALIZATION_ERROR.toCloudXError(e.message))
        }

        // A callback that ran synchronously has already completed startup, so no backstop is
        // started in that case.
        if (!completed.get()) {
            armReverseRaceBackstop(mBridgeSDK, logger)
        }
    }

    // Reverse-race backstop: CloudX lost the init race and OUR listener is likely the orphaned one; poll status to resolve.
    private fun armReverseRaceBackstop(mBridgeSDK: MBridgeSDK, logger: CloudXLogger) {
        probeScope.launch {
            // On timeout the loop just stops. If neither the callback nor the status check
            // succeeds within awaitCapMs, nothing resolves the queued listeners here.
            withTimeoutOrNull(awaitCapMs) {
                while (!completed.get()) {
                    delay(pollIntervalMs)
                    // completed is checked again after the delay, because the SDK callback may
                    // have resolved during the wait.
                    if (!completed.get() && mbridgeStatusCompleted(mBridgeSDK)) {
                        logger.i("Mintegral init resolved via status backstop (our listener was likely orphaned by a foreign mediator)")
                        initialized.set(true)
                        resolve(true, null)
                        return@withTimeoutOrNull
                    }
                }
            }
        }
    }

    private fun pollForeignInitAndResolve(mBridgeSDK: MBridgeSDK, logger: CloudXLogger) {
        probeScope.launch {
            // The loop waits once before the first probe. A probe that throws gives null and
            // polling continues; only an explicit false ends the loop. Example with the defaults:
            // the probe turns false at 350ms, so the loop sees it at the 400ms check.
            val settled = withTimeoutOrNull(awaitCapMs) {
                delay(pollIntervalMs)
                while (true) {
                    val inFlight = runCatching { foreignInitProbe.isInitInFlight(mBridgeSDK) }.getOrElse { e ->
                        logger.w("Foreign-init probe threw mid-poll: ${e.message}; keep polling")
                        null
                    }
                    if (inFlight == false) return@withTimeoutOrNull true
                    delay(pollIntervalMs)
                }
            }
            // settled is null when withTimeoutOrNull hit awaitCapMs.
            if (settled == true) {
                // Without confirmation that the foreign init succeeded, fail closed rather than report success.
                if (mbridgeStatusCompleted(mBridgeSDK) || runCatching { foreignInitProbe.isSdkInited(mBridgeSDK) }.getOrNull() == true) {
                    logger.i("Foreign Mintegral init settled successfully; CloudX resolving success")
                    initialized.set(true)
                    resolve(true, null)
                } else {
                    logger.e("Foreign Mintegral init settled without success")
                    resolve(false, ADAPTER_INITIALIZATION_ERROR.toCloudXError("Mintegral SDK init settled by a foreign mediator without success"))
                }
            } else {
                logger.e("CloudX yielded to a foreign Mintegral init but it did not settle within ${awaitCapMs}ms")
                resolve(false, ADAPTER_INITIALIZATION_ERROR.toCloudXError("Mintegral SDK init by a foreign mediator did not settle within ${awaitCapMs}ms"))
            }
        }
    }

    /**
     * Called only inside the pending lock, after completed is true, so the fields it reads are
     * final.
     */
    private fun replay(listener: CloudXAdapterInitListener) {
        if (completedSuccess) listener.onInitialized()
        else listener.onInitializationFailed(
            completedError ?: ADAPTER_INITIALIZATION_ERROR.toCloudXError("Mintegral init failed (no detail)")
        )
    }

    /**
     * A successful compareAndSet is the only way into the cached outcome. Racing callers, such as
     * the SDK callback, the backstop and the foreign poll, all run through here, and only the
     * first one has any effect.
     */
    internal fun resolve(success: Boolean, error: CloudXError?) {
        val drain = synchronized(pending) {
            if (completed.compareAndSet(false, true).not()) return
            completedSuccess = success
            completedError = error
            // The list is copied and cleared under the lock, so the listeners are called after the
            // lock is released.
            pending.toList().also { pending.clear() }
        }
        drain.forEach { pendingListener ->
            if (success) pendingListener.onInitialized()
            else pendingListener.onInitializationFailed(
                error ?: ADAPTER_INITIALIZATION_ERROR.toCloudXError("Mintegral init failed (no detail)")
            )
        }
    }

    /**
     * Wrapped in runCatching, so reflection failures, such as a missing method or an access error,
     * become a logged warning.
     */
    private fun setChannelCode(logger: CloudXLogger) {
        runCatching {
            val channelCode = "Y+H6DFttYrPQYcIAicKwJQKQYrN="
            // Aa.b(String) is not accessible, so it is invoked via reflection.
            val aaClass = Aa::class.java
            val channelMethod = aaClass.getDeclaredMethod("b", String::class.java)
            channelMethod.isAccessible = true
            channelMethod.invoke(null, channelCode)
            logger.d("Channel code set successfully")
        }.onFailure { exception ->
            logger.w("Failed to set channel code: ${exception.message}")
        }
    }
}
