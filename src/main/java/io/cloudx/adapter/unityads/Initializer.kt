/*
 * Starts the Unity Ads SDK once per process, using the game ID from server extras, the test-mode
 * flag and mediation info. Two atomic flags coordinate callers. Once initialization has succeeded,
 * every later call succeeds at once. A call made while an attempt is in flight fails immediately
 * instead of waiting. Each failure path clears the in-progress flag so that a later call can
 * retry, and the context seed always runs before UnityAds.initialize.
 */
package io.cloudx.adapter.unityads

import android.app.Application
import android.content.Context

import androidx.annotation.Keep

import com.unity3d.ads.InitializationConfiguration
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.UnityAds
import com.unity3d.services.core.properties.ClientProperties

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.atomic.AtomicBoolean

@Keep
internal object Initializer : CloudXAdapterInitializer() {

    /**
     * Only a successful init callback sets this flag. Once it is true, initialize reports success
     * without touching the Unity SDK.
     */
    private val initialized = AtomicBoolean(false)

    // CAS guard so two concurrent initialize(...) calls can't both pipe through.
    private val initializing = AtomicBoolean(false)

    /**
     * Seeds Unity's [ClientProperties] with the application context (and the
     * [Application], when available) if no context has been set yet.
     */
    private fun seedUnityApplicationContext(context: Context) {
        // A context that is already seeded is left unchanged, so any earlier value wins.
        if (ClientProperties.getApplicationContext() != null) return

        val appContext = context.applicationContext
        ClientProperties.setApplicationContext(appContext)

        // The Application is set only when none is present and the application context really is
        // an Application instance.
        if (ClientProperties.getApplication() == null && appContext is Application) {
            ClientProperties.setApplication(appContext)
        }
    }

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger
        val serverExtras = params.serverExtras
        val testMode = params.testMode

        if (initialized.get()) {
            logger.d("Unity Ads SDK already initialized")
            listener.onInitialized()
            return
        }
        // For example, call A sets the flag and starts init. Call B arrives before A's callback,
        // fails the CAS and gets an initialization error.
        if (!initializing.compareAndSet(false, true)) {
            logger.d("Unity Ads SDK initialization already in progress")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                    message = "Unity Ads SDK initialization already in progress",
                )
            )
            return
        }

        val gameId = serverExtras.getUnityAdsGameId()
        if (gameId.isNullOrEmpty()) {
            // Clearing the flag before returning lets a later call with a valid game ID try again.
            initializing.set(false)
            logger.e("Unity Ads game ID is null or empty")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    message = "Unity Ads game ID is null or empty",
                )
            )
            return
        }

        logger.d("Initializing Unity Ads SDK with game id: $gameId")

        // The mediation name and adapter version here match the ones sent with bid token requests.
        val mediationInfo = MediationInfo(
            "cloudx",
            params.sdkVersion,
            "4.21.0.2",
        )

        val config = InitializationConfiguration.Builder(gameId)
            .withTestMode(testMode)
            .withMediationInfo(mediationInfo)
            .build()

        // Best-effort context seed before the SDK init; a failure here must not block initialization.
        try {
            seedUnityApplicationContext(params.context)
        } catch (t: Throwable) {
            logger.e("Unity Ads context seed failed", t)
        }

        try {
            UnityAds.initialize(config) { error ->
                if (error == null) {
                    logger.d("Unity Ads SDK v${UnityAds.getVersion()} initialized successfully")
                    // Initialized is marked before initializing is cleared. A call that lands
                    // between the two writes therefore sees success rather than starting a second
                    // init.
                    initialized.set(true)
                    initializing.set(false)
                    listener.onInitialized()
                } else {
                    val msg = error.message
                    logger.e("Unity Ads SDK failed to initialize: $msg")
                    // A failure leaves both flags false, so the next initialize call starts over
                    // from scratch.
                    initialized.set(false)
                    initializing.set(false)
                    listener.onInitializationFailed(
                        CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                            message = msg,
                        )
                    )
                }
            }
        } catch (t: Throwable) {
            // Synchronous throw — must reset `initializing`, otherwise every
            // subsequent `initialize(...)` short-circuits on the CAS guard above.
            val msg = t.message ?: t.javaClass.simpleName
            logger.e("Unity Ads SDK initialize threw: $msg")
            initialized.set(false)
            initializing.set(false)
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                    message = msg,
                    cause = t,
                )
            )
        }
    }
}
