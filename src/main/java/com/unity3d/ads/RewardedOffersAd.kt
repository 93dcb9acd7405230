/*
 * Wraps a loaded ad object so a caller can load a rewarded-offers ad, be told when it expires, and
 * show it. Loading runs on a shared coroutine scope from the service provider. It builds load
 * options with a fresh random object id and hands the resulting ad object to a new instance
 * through the caller's listener. Once built, each instance watches the ad object's state for
 * expiry. Showing runs on a second shared scope: it writes the show configuration and activity
 * onto the ad object, then forwards show callbacks to the caller's listener, translating
 * completion states and error kinds.
 */
package com.unity3d.ads

import android.content.Context
import com.unity3d.ads.UnityAds.UnityAdsShowCompletionState
import com.unity3d.ads.UnityAds.UnityAdsShowError
import com.unity3d.ads.core.data.datasource.CurrentActivityDataSource
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.model.AdObjectState
import com.unity3d.ads.core.data.model.Listeners
import com.unity3d.ads.core.data.model.LoadAdType
import com.unity3d.ads.core.data.model.LoadConfigurationInternal
import com.unity3d.ads.core.data.model.ShowConfigurationInternal
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.InternalLoadListener
import com.unity3d.ads.core.domain.SafeCallbackInvoke
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.core.extensions.toUUID
import com.unity3d.services.UnityAdsSDK
import com.unity3d.services.ads.UnityAdsImplementation
import com.unity3d.services.core.di.ServiceKey
import com.unity3d.services.core.di.ServiceProvider
import com.unity3d.services.core.misc.Utilities
import quasavel.v1.ErrorOuterClass
import quasavel.v1.ErrorOuterClass.PublicErrorCode
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch

@UnityAdsExperimental
class RewardedOffersAd internal constructor(
    private val adObject: AdObject,
    private val safeCallbackInvoke: SafeCallbackInvoke,
) {
    companion object {
        @JvmStatic
        fun load(
            configuration: LoadConfiguration,
            listener: LoadListener<RewardedOffersAd>
        ) {
            // The call returns at once; the listener is invoked later from a coroutine on the
            // scope registered as "load_scope".
            val scope = ServiceProvider.getService<CoroutineScope>("load_scope")
            scope.launch {
                try {
                    // Only the placement id and extras come from the caller; customData, userId
                    // and moduleConfig are always null, and the load type is fixed to
                    // REWARDED_OFFERS.
                    val loadAdConfig = LoadConfigurationInternal(
                        placementId = configuration.placementId,
                        customData = null,
                        userId = null,
                        moduleConfig = null,
                        extras = configuration.extras.toMap(),
                        loadAdType = LoadAdType.REWARDED_OFFERS
                    )

                    // A new UUID is generated on every call, so two loads of the same placement
                    // carry different object ids.
                    val uuid = UUID.randomUUID()
                    val loadOptions = UnityAdsLoadOptions()
                    loadOptions.objectId = uuid.toString()
                    loadOptions.loadConfiguration = loadAdConfig

                    UnityAdsImplementation.getInstance()
                        .load(
                            configuration.placementId,
                            loadOptions,
                            object : InternalLoadListener {
                                // On success the ad argument is a new wrapper and the error is
                                // null; on failure the ad is null and the error is passed on, so
                                // exactly one of the two is non-null.
                                override fun onAdLoaded(adObject: AdObject) =
                                    listener.onAdLoaded(
                                        RewardedOffersAd(
                                            adObject,
                                            ServiceProvider.getService<SafeCallbackInvoke>(),
                                        ),
                                        null
                                    )

                                override fun onAdLoadFail(error: UnityAdsError) =
                                    listener.onAdLoaded(null, error)
                            }
                        )
                } catch (e: Throwable) {
                    // Any Throwable raised while setting up the load is reported through the same
                    // listener as a null ad plus an INIT_UNKNOWN error. The exception's message is
                    // embedded in the text and appears as "null" when the exception has none.
                    Utilities.wrapCustomerListener {
                        listener.onAdLoaded(
                            null,
                            UnityAdsError(
                                ErrorOuterClass.PublicErrorCode.PUBLIC_ERROR_CODE_INIT_UNKNOWN.number,
                                "Unity Ads SDK load failed due to unexpected error: ${e.message}"
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * This is read only at the moment expiry fires, so assigning it at any time before then is
     * enough; while it is null, expiry goes unreported.
     */
    var onAdExpired: AdExpiredListener<RewardedOffersAd>? = null

    init {
        // If the ad object has no player or its player has no scope, the safe-call chain skips and
        // no expiry watch is started. take(1) ends collection after the first EXPIRED value, so
        // the listener fires at most once per instance.
        adObject.adPlayer?.scope?.launch {
            adObject.state
                .filter { it == AdObjectState.EXPIRED }
                .take(1)
                .collect {
                    safeCallbackInvoke {
                        onAdExpired?.onAdExpired(this@RewardedOffersAd)
                    }
                }
        }
    }

    fun show(
        context: Context?,
        configuration: ShowConfiguration? = null,
        listener: RewardedOffersShowListener? = null,
    ) {
        // Like load, this returns immediately and does its work on the scope registered as
        // "show_scope".
        val scope = ServiceProvider.getService<CoroutineScope>("show_scope")
        scope.launch {
            // A null configuration yields a null custom reward string and empty extras.
            val showConfiguration = ShowConfigurationInternal(
                configuration?.customRewardString,
                configuration?.extras ?: mapOf()
            )

            val showOptions = UnityAdsShowOptions().apply {
                // Unlike load's random UUID, the object id here is derived from the ad object's
                // opportunityId.
                objectId = adObject.opportunityId.toUUID().toString()
                this.showConfiguration = showConfiguration
            }

            // Both values are written onto the shared ad object before show starts, so each call
            // overwrites whatever a previous show set.
            adObject.showConfiguration = configuration
            adObject.playerServerId = configuration?.customRewardString

            val currentActivityDataSource =
                ServiceProvider.getService<CurrentActivityDataSource>()
            val sendDiagnosticEvent = ServiceProvider.getService<SendDiagnosticEvent>()
            val sessionRepository = ServiceProvider.getService<SessionRepository>()
            // The current activity is read once and passed to both helpers, so they work from the
            // same value.
            val currentActivity = currentActivityDataSource.getCurrentActivity()
            commitExtras(context, currentActivity, configuration)
            // The resolved activity is held only through a weak reference, so the ad object does
            // not keep it alive; a null result leaves the activity null.
            adObject.activity = resolveEffectiveActivity(
                context = context,
                activity = currentActivity,
                adObject = adObject,
                sendDiagnosticEvent = sendDiagnosticEvent,
                sessionRepository = sessionRepository,
            )?.let { WeakReference(it) }
            UnityAdsSDK().show(
                adObject.placementId,
                showOptions,
                object : Listeners {

                    override fun onStart(placementId: String) {
                        // Every callback to the caller uses a safe call, so with a null listener
                        // the events are dropped without error.
                        listener?.onStarted(this@RewardedOffersAd)
                    }


                    override fun onLeftApplication(placementId: String) {
                    }

                    override fun onRewarded(placementId: String) {
                    }

                    override fun onClick(placementId: String) {
                        listener?.onClicked(this@RewardedOffersAd)
                    }

                    override fun onComplete(
                        placementId: String,
                        state: UnityAdsShowCompletionState
                    ) {
                        // The mapping covers both completion states one-to-one; for example,
                        // SKIPPED becomes ShowFinishState.SKIPPED.
                        val showFinishState = when (state) {
                            UnityAdsShowCompletionState.COMPLETED -> ShowFinishState.COMPLETED
                            UnityAdsShowCompletionState.SKIPPED -> ShowFinishState.SKIPPED
                        }
                        listener?.onCompleted(this@RewardedOffersAd, showFinishState)
                    }

                    override fun onError(
                        placementId: String,
                        error: UnityAdsShowError,
                        message: String
                    ) {
                        // TIMEOUT, EXPIRED and ALREADY_SHOWING each map to their own public code,
                        // and every other show error becomes SHOW_INTERNAL.
                        val errNumber = when (error) {
                            UnityAdsShowError.TIMEOUT -> PublicErrorCode.PUBLIC_ERROR_CODE_TIMEOUT
                            UnityAdsShowError.EXPIRED -> PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_EXPIRED
                            UnityAdsShowError.ALREADY_SHOWING -> PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_ALREADY_SHOWN
                            else -> PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_INTERNAL
                        }

                        // The message from the show callback is not used; the text comes from
                        // getShowErrorMsg for the mapped code, so all errors that map to
                        // SHOW_INTERNAL get the same text.
                        val errString = getShowErrorMsg(errNumber)

                        listener?.onFailed(
                            this@RewardedOffersAd,
                            UnityAdsError(errNumber.number, errString)
                        )
                    }
                }
            )
        }
    }
}
