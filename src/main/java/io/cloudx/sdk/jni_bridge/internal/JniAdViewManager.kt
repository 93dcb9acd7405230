/*
 * Manages banner or MREC ad views for one activity, one view per ad unit id, all placed in a
 * single full-screen overlay layout that is added to the activity's content view when the first
 * view is created. The create methods turn a position string into gravity and rotation, then
 * createAdView builds the view, applies any placement, custom data or extras queued before it
 * existed, loads it hidden and attaches it. Later calls look up the view by id and consult the set
 * of ids whose auto-refresh the caller stopped. Every public method requires the main thread, and
 * rotated side views are shifted by layout and inset listeners so they sit flush with the screen
 * edge.
 */
package io.cloudx.sdk.jni_bridge.internal

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.jni_bridge.AdViewPosition
import io.cloudx.sdk.jni_bridge.AdViewVerticalPosition

/**
 * Unified manager for CloudX SDK banner/MREC views (Android).
 * The format is selected via [isMrec].
 */
internal class JniAdViewManager(
    private val isMrec: Boolean = false,
    private val sdkInt: Int = Build.VERSION.SDK_INT,
) {
    /**
     * Used only to label log messages.
     */
    private val adFormatName = if (isMrec) "MREC" else "BANNER"
    private val logger = CXLogger.forComponent("JniBannerManager")
    /**
     * Set by the first createAdView; destroy reaches it only after removing a mapped view, so it
     * is set by then.
     */
    private lateinit var rootView: AdViewRootLayout

    /**
     * At most one view per ad unit id; creating again with the same id destroys and replaces the
     * old view.
     */
    internal val adViewMap = mutableMapOf<(String), CloudXAdView>()
    /**
     * Ad unit ids whose auto-refresh the caller stopped. An id may be stored before its view
     * exists, and the entry outlives recreation of the view; only destroy and startAutoRefresh
     * clear it.
     */
    private val disabledAutoRefreshAdUnitIds: MutableSet<String> = mutableSetOf()
    /**
     * Placement, custom data and extras set before a view exists are kept here and applied, then
     * removed, when the view is created.
     */
    private val pendingPlacements = mutableMapOf<String, String>()
    private val pendingCustomData = mutableMapOf<String, String>()
    internal val pendingExtraParameters = mutableMapOf<String, MutableMap<String, Any?>>()
    /**
     * Never reset, so the overlay stays in the content view of the activity passed on the first
     * creation.
     */
    private var isContentViewAdded = false

    /**
     * Receives the application context from setRootView; can be swapped to build a different root
     * layout.
     */
    internal var rootViewFactory: (Context) -> AdViewRootLayout = { ctx -> AdViewRootLayout(ctx) }

    companion object {
        /**
         * check throws IllegalStateException when called off the main looper.
         */
        private fun checkUiThread() {
            check(Looper.myLooper() == Looper.getMainLooper()) {
                "Must be called on the Android main thread."
            }
        }
    }

    fun createHorizontalAdView(
        activity: Activity,
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        val positionEnum = AdViewPosition.fromString(position)
        logger.i("createHorizontalAdView for $adFormatName called with position: $position")

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // Views wrap their content and are placed by gravity alone; for example BottomCenter pins
        // the view to the bottom edge, centered horizontally.
        params.gravity = when (positionEnum) {
            AdViewPosition.TopLeft -> Gravity.TOP or Gravity.LEFT
            AdViewPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            AdViewPosition.TopRight -> Gravity.TOP or Gravity.RIGHT
            AdViewPosition.CenterLeft -> Gravity.CENTER_VERTICAL or Gravity.LEFT
            AdViewPosition.Centered -> Gravity.CENTER
            AdViewPosition.CenterRight -> Gravity.CENTER_VERTICAL or Gravity.RIGHT
            AdViewPosition.BottomLeft -> Gravity.BOTTOM or Gravity.LEFT
            AdViewPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            AdViewPosition.BottomRight -> Gravity.BOTTOM or Gravity.RIGHT
        }
        // Rotation 0 makes applyEdgeFlushTranslation reset translationX to 0.
        createAdView(
            activity = activity,
            adUnitId = adUnitId,
            listener = listener,
            revenueListener = revenueListener,
            params = params,
            rotation = 0f
        )
    }

    fun createVerticalAdView(
        activity: Activity,
        adUnitId: String,
        verticalPosition: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        logger.i("createVerticalAdView for $adFormatName called with verticalPosition: $verticalPosition")
        val verticalPositionEnum = AdViewVerticalPosition.fromString(verticalPosition)

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = when (verticalPositionEnum) {
            AdViewVerticalPosition.Left -> Gravity.CENTER_VERTICAL or Gravity.LEFT
            AdViewVerticalPosition.Right -> Gravity.CENTER_VERTICAL or Gravity.RIGHT
        }
        // The view rotates about its center, so a wide strip turns on its side but keeps its
        // unrotated layout bounds; applyEdgeFlushTranslation moves it back to the chosen edge.
        val rotation = when (verticalPositionEnum) {
            AdViewVerticalPosition.Left -> 90f
            AdViewVerticalPosition.Right -> -90f
        }
        createAdView(
            activity = activity,
            adUnitId = adUnitId,
            listener = listener,
            revenueListener = revenueListener,
            params = params,
            rotation = rotation
        )
    }

    /**
     * A manual load runs only when the caller stopped auto-refresh for this id. Otherwise only a
     * warning is logged, and its text depends on whether the view is hidden (GONE) or not.
     */
    fun load(adUnitId: String) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        if (adView == null) {
            logger.w("load called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        if (disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
            adView.load()
        } else if (adView.visibility != View.GONE) {
            logger.w("Auto-refresh will resume when the $adFormatName ad is shown. You should only call load() if you explicitly pause auto-refresh.")
        } else {
            logger.w("You must stop auto-refresh if you want to manually load $adFormatName ads.")
        }
    }

    fun show(adUnitId: String) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        if (adView == null) {
            logger.w("Show called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        adView.visibility = View.VISIBLE
        // Puts this view above the other ad views in the shared overlay.
        adView.bringToFront()
        // Refresh resumes on show unless the caller stopped it with stopAutoRefresh.
        if (!disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
            adView.startAutoRefresh()
        }
    }

    fun hide(adUnitId: String) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        if (adView == null) {
            logger.w("Hide called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        adView.visibility = View.GONE
        // Does not add the id to the disabled set, so a later show restarts refresh.
        adView.stopAutoRefresh()
    }

    /**
     * Clears every per-id record, including queued values, so a later creation with this id starts
     * fresh. The overlay is hidden once its last child is removed.
     */
    fun destroy(adUnitId: String) {
        checkUiThread()
        disabledAutoRefreshAdUnitIds.remove(adUnitId)
        pendingPlacements.remove(adUnitId)
        pendingCustomData.remove(adUnitId)
        pendingExtraParameters.remove(adUnitId)

        adViewMap.remove(adUnitId)?.let { adView ->
            rootView.removeView(adView)
            if (rootView.childCount == 0) {
                rootView.visibility = View.GONE
            }
            adView.destroy()
        }
    }

    fun startAutoRefresh(adUnitId: String) {
        checkUiThread()
        // Removed even when no view exists, so a view created later keeps auto-refresh.
        disabledAutoRefreshAdUnitIds.remove(adUnitId)
        adViewMap[adUnitId]?.startAutoRefresh()
            ?: logger.w("startAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
    }

    fun stopAutoRefresh(adUnitId: String) {
        checkUiThread()
        // Recorded even when no view exists; createAdView stops refresh right after loading a view
        // for this id.
        disabledAutoRefreshAdUnitIds.add(adUnitId)
        adViewMap[adUnitId]?.stopAutoRefresh()
            ?: logger.w("stopAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
    }

    fun setPlacement(adUnitId: String, placement: String?) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        // Goes straight to the live view when there is one; otherwise the value is queued, and
        // null clears the queued value.
        if (adView != null) {
            adView.placement = placement
        } else if (placement != null) {
            logger.i("Queueing $adFormatName placement for $adUnitId: $placement")
            pendingPlacements[adUnitId] = placement
        } else {
            logger.i("Clearing pending $adFormatName placement for $adUnitId")
            pendingPlacements.remove(adUnitId)
        }
    }

    fun setCustomData(adUnitId: String, customData: String?) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        if (adView != null) {
            adView.customData = customData
        } else if (customData != null) {
            logger.i("Queueing $adFormatName custom data for $adUnitId")
            pendingCustomData[adUnitId] = customData
        } else {
            logger.i("Clearing pending $adFormatName custom data for $adUnitId")
            pendingCustomData.remove(adUnitId)
        }
    }

    fun setExtraParameter(adUnitId: String, key: String, value: Any?) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        if (adView != null) {
            adView.setExtraParameter(key, value)
        } else if (value != null) {
            logger.i("Queueing $adFormatName extra parameter for $adUnitId: $key=$value")
            // Queued extras merge per key, so a later value for the same key replaces the earlier
            // one.
            pendingExtraParameters.getOrPut(adUnitId) { mutableMapOf() }[key] = value
        } else {
            logger.i("Clearing pending $adFormatName extra parameter for $adUnitId: $key")
            pendingExtraParameters[adUnitId]?.remove(key)
            // Drops the id's map once its last key is gone, so no empty entry remains.
            if (pendingExtraParameters[adUnitId]?.isEmpty() == true) {
                pendingExtraParameters.remove(adUnitId)
            }
        }
    }

    private fun createAdView(
        activity: Activity,
        adUnitId: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
        params: FrameLayout.LayoutParams,
        rotation: Float
    ) {
        checkUiThread()
        if (!::rootView.isInitialized) setRootView(activity)
        if (!isContentViewAdded) addRootViewToContentView(activity)

        // Read before destroy, because destroy clears this id from the set.
        val wasAutoRefreshDisabled = disabledAutoRefreshAdUnitIds.contains(adUnitId)

        if (adViewMap.containsKey(adUnitId)) {
            destroy(adUnitId)
            // Restores the stopped state so the replacing view inherits it.
            if (wasAutoRefreshDisabled) disabledAutoRefreshAdUnitIds.add(adUnitId)
        }

        val adView = if (isMrec) {
            CloudX.createMREC(activity, adUnitId)
        } else {
            CloudX.createBanner(activity, adUnitId)
        }
        adView.setListener(listener)
        adView.setRevenueListener(revenueListener)
        // The view loads hidden; show makes it visible and starts refresh.
        adView.visibility = View.GONE
        adView.rotation = rotation
        // Draws a partly transparent white background behind the ad.
        adView.setBackgroundColor(Color.parseColor("#50FFFFFF"))

        // Width and height are only known after layout, so the edge offset is recomputed on each
        // layout pass; the lambda parameter shadows the outer adView.
        adView.addOnLayoutChangeListener { adView, _, _, _, _, _, _, _, _ ->
            applyEdgeFlushTranslation(adView)
        }
        // Cutout insets can change, for example on rotation, so the offset is recomputed; the
        // insets are returned unconsumed.
        adView.setOnApplyWindowInsetsListener { adView, insets ->
            onWindowInsetsChanged(adView)
            insets
        }

        adViewMap[adUnitId] = adView

        // Each queued value is removed as it is applied, so it cannot carry over to a later view
        // with the same id.
        pendingPlacements.remove(adUnitId)?.let { placement ->
            logger.i("Applying pending $adFormatName placement for $adUnitId: $placement")
            adView.placement = placement
        }
        pendingCustomData.remove(adUnitId)?.let { customData ->
            logger.i("Applying pending $adFormatName custom data for $adUnitId")
            adView.customData = customData
        }
        pendingExtraParameters.remove(adUnitId)?.let { extras ->
            extras.forEach { (key, value) ->
                logger.i("Applying pending $adFormatName extra parameter for $adUnitId: $key=$value")
                adView.setExtraParameter(key, value)
            }
        }

        adView.load()
        // Applied after load so a view whose refresh the caller stopped does not keep refreshing.
        if (wasAutoRefreshDisabled) adView.stopAutoRefresh()
        // The overlay was hidden while empty; it is shown again before the new child is added.
        rootView.visibility = View.VISIBLE
        rootView.addView(adView, params)
    }

    /**
     * Built from the application context and kept hidden until the first view is added; setting
     * isClickable to false means the overlay itself does not consume touches.
     */
    private fun setRootView(activity: Activity): AdViewRootLayout = rootViewFactory(activity.applicationContext).also { layout ->
        layout.visibility = View.GONE
        layout.isClickable = false
        rootView = layout
    }

    private fun addRootViewToContentView(activity: Activity) {
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        // addContentView stacks the overlay over the activity's existing content, filling the
        // window.
        activity.addContentView(rootView, layoutParams)
        isContentViewAdded = true
    }

    /**
     * Asks for layout only when the translation actually changed, which keeps this from looping
     * through the layout listener.
     */
    internal fun onWindowInsetsChanged(adView: View) {
        if (applyEdgeFlushTranslation(adView)) {
            adView.requestLayout()
        }
    }

    // A rotated view overhangs its layout bounds by half the width/height difference;
    // shift it so it sits flush with the screen edge, clear of any display cutout.
    private fun applyEdgeFlushTranslation(adView: View): Boolean {
        // Example: a 320x50 view gives (320-50)/2 = 135. Rotated 90 with LEFT gravity, its visible
        // left edge sits 135 px in from the screen edge, so translationX becomes -135 plus the
        // left cutout inset. Rotated -90 with RIGHT gravity, it becomes +135 minus the right
        // inset.
        val overhangOffset = (adView.width - adView.height) / 2f
        val targetTranslationX = when {
            adView.rotation > 0f -> -overhangOffset + cutoutSafeInsetLeft(adView)
            adView.rotation < 0f -> overhangOffset - cutoutSafeInsetRight(adView)
            else -> 0f
        }
        // Returns false when nothing changed, so callers can skip relayout.
        if (adView.translationX == targetTranslationX) return false
        adView.translationX = targetTranslationX
        return true
    }

    /**
     * Display cutouts need API 28 (P); on older versions, or when the window insets or cutout are
     * null, the inset is 0. sdkInt is a constructor parameter, so the version branch can be
     * forced.
     */
    private fun cutoutSafeInsetLeft(adView: View): Int =
        if (sdkInt >= Build.VERSION_CODES.P) {
            adView.rootWindowInsets?.displayCutout?.safeInsetLeft ?: 0
        } else {
            0
        }

    /**
     * Mirrors cutoutSafeInsetLeft for the right edge, which views rotated by -90 are flush
     * against.
     */
    private fun cutoutSafeInsetRight(adView: View): Int =
        if (sdkInt >= Build.VERSION_CODES.P) {
            adView.rootWindowInsets?.displayCutout?.safeInsetRight ?: 0
        } else {
            0
        }
}
