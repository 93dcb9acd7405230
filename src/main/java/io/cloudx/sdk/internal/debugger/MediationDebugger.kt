/*
 * Backs the mediation debugger screen by signalling when its data may be stale and by building a
 * fresh snapshot of SDK state on demand. changes merges SDK session transitions, manual privacy
 * updates, writes to the watched IAB preference keys and a local counter bumped by requestTestMode
 * and setSelectedBidder, so a collector can call snapshot again after each emission. snapshot
 * returns null until the SDK is Initialized. Otherwise it gathers adapter metadata, app info,
 * consent signals and debug toggles, then hands them to the shared builder. show opens the
 * activity that hosts the screen.
 */
package io.cloudx.sdk.internal.debugger

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.debugger.ui.DebuggerActivity
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.privacy.GPPProvider
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.privacy.TCFProvider
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update

/**
 * Logic behind the mediation debugger screen.
 */
internal object MediationDebugger {

    private val logger = CXLogger.forComponent("MediationDebugger")

    /**
     * One builder and one BuildInfoProvider are reused by every snapshot call.
     */
    private val builder = DebuggerSnapshotBuilder(BuildInfoProvider())

    /**
     * Read the SDK's current [InitializationState] without
     * forcing initialization.
     */
    private fun getCurrentState(): InitializationState =
        CXSdk.instanceOrNull?.initState?.value ?: InitializationState.Uninitialized

    /**
     * Emits Unit on session-scoped changes — every init-state change and, during the
     * [InitializationState.Initialized] session, every adapter-readiness update.
     * Emits a single Unit when there is no SDK instance.
     *
     * Merged into [changes] alongside the user-togglable / test-mode flows; this one is
     * separate because it rebinds when the upstream [CXSdk.initState] emits a new outer state.
     */
    private fun sessionChanges(): Flow<Unit> {
        // The SDK instance is read once, when changes is called, so an SDK created later is not
        // observed by the flow already returned.
        val sdk = CXSdk.instanceOrNull ?: return flowOf(Unit)
        // flatMapLatest cancels the previous inner flow on each new init state, so readiness
        // revisions from an earlier session stop emitting.
        return sdk.initState.flatMapLatest { state ->
            if (state is InitializationState.Initialized) {
                state.sdkContext.adapterReadiness.revision.map { Unit }
            } else {
                flowOf(Unit)
            }
        }
    }

    /** Counter bumped by user actions (e.g. test-mode request, bidder selection). */
    private val localRevision = MutableStateFlow(0)

    /**
     * Each call builds a new merged flow, and each emission from any source means "rebuild the
     * snapshot" and carries no data.
     */
    fun changes(context: Context): Flow<Unit> = merge(
        sessionChanges(),
        ManualPrivacyState.changes,
        iabPreferenceChanges(context.applicationContext.createIabSharedPreferences(), CMP_ROW_KEYS),
        localRevision.map { Unit },
    )

    /** True when `initState` is Initialized. */
    fun hasSession(): Boolean = getCurrentState() is InitializationState.Initialized

    suspend fun requestTestMode(context: Context) {
        logger.i("requestTestMode()")
        val appContext = context.applicationContext
        withIOContext { DebuggerTestModeStore.instance(appContext).request() }
        // The counter is bumped only after the store write has finished, so the snapshot triggered
        // by this emission already sees the request through peek.
        localRevision.update { it + 1 }
    }

    fun setSelectedBidder(bidder: Config.MediationDebuggerBidder?) {
        logger.i("setSelectedBidder(${bidder?.displayName})")
        MediationDebuggerBidderSelection.set(bidder)
        // StateFlow drops values equal to the current one, so incrementing (for example 3 to 4)
        // guarantees collectors get an emission even when the same bidder is chosen again.
        localRevision.update { it + 1 }
    }

    fun show(context: Context) {
        logger.i("showMediationDebugger()")
        val intent = Intent(context, DebuggerActivity::class.java)
        // Starting an activity from a non-Activity context, such as the application context,
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * All provider and resolver reads run inside withIOContext, and any caller sees null whenever
     * no initialized session exists.
     */
    suspend fun snapshot(context: Context): DebuggerSnapshot? = withIOContext {
        val initializedState = getCurrentState() as? InitializationState.Initialized
            ?: return@withIOContext null
        val sdkContext = initializedState.sdkContext ?: return@withIOContext null
        val partners = AdapterMetadataResolver.instance.resolve()

        val app = try {
            AppInfoProvider.instance(context.applicationContext).getAppInfo()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.w("App info unavailable", e)
            null
        }

        val appContext = context.applicationContext
        val testModeStore = DebuggerTestModeStore.instance(appContext)
        val tcfProvider = TCFProvider.instance(appContext)
        val gppProvider = GPPProvider.instance(appContext)
        builder.build(
            config = sdkContext.config,
            readiness = sdkContext.adapterReadiness,
            factories = sdkContext.adapterFactories,
            pluginVersion = sdkContext.pluginVersion,
            installedAdapters = partners,
            appInfo = app,
            cmpSdkId = tcfProvider.cmpSdkId(),
            hasTcData = tcfProvider.tcString() != null,
            hasGppData = gppProvider.gppString() != null,
            gppSectionIds = gppProvider.gppSid(),
            manualHasUserConsent = ManualPrivacyState.hasUserConsent,
            manualDoNotSell = ManualPrivacyState.isDoNotSell,
            verboseLogging = CXLogger.getMinLogLevel() == CloudXLogLevel.VERBOSE,
            forceTestMode = testModeStore.peek(),
            selectedBidder = MediationDebuggerBidderSelection.current(),
        )
    }

    /**
     * Passed to iabPreferenceChanges in changes, so a write to any of these keys triggers a
     * refresh.
     */
    internal val CMP_ROW_KEYS = setOf(
        "IABTCF_CmpSdkID",
        "IABTCF_TCString",
        "IABGPP_HDR_GppString",
        "IABGPP_GppSID",
    )
}
