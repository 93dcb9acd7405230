/*
 * Runs the game's AdMob-backed ad views under Robolectric: the native banner with its regular
 * banner fallback, and the refined full-screen native views. GameBannerListener records every
 * banner event, so nativeBanner can poll for loads and count refreshes. bannerSlot searches the
 * window's view tree with findViewOf to tell which kind of view ended up attached. refined loads
 * two native ads whose texts travel as custom targeting. For each preferred style or theme of
 * RefinedFullscreenAdRouter it builds and binds a view and saves it as a PNG with saveScreenshot.
 * The router's preferences are reset to null at the end.
 */
package example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import belvirex.pop.bubblegames.customads.BannerNativeListener_Admob
import belvirex.pop.bubblegames.customads.NativeBannerAndNormalBanner_Admob
import belvirex.pop.bubblegames.customads.RefinedFullscreenAdRouter
import belvirex.pop.bubblegames.customads.RefinedFullscreenAdView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** The game's native banner (with its banner fallback) and the refined full-screen views. */

/** What the game hears from its native banner; every event is kept and printed. */
class GameBannerListener : BannerNativeListener_Admob {
    /**
     * Events in arrival order; nativeBanner reads them to detect the first load and to count
     * onAdLoaded before and after the refresh.
     */
    val events = mutableListOf<String>()

    /**
     * Every callback goes through here, so the printed log and the list always match.
     */
    private fun on(event: String) {
        events += event
        say(event)
    }

    override fun onAdClicked() = on("onAdClicked")
    override fun onAdClosed() = on("onAdClosed")
    override fun onAdFailedToLoad(adError: AdError) = on("onAdFailedToLoad: ${adError.code} ${adError.message}")
    override fun onAdImpression() = on("onAdImpression")
    override fun onAdLoaded() = on("onAdLoaded")
    override fun onAdOpened() = on("onAdOpened")
    /**
     * valueMicros is printed as given, in micros, with no conversion.
     */
    override fun onPaidEvent(valuePrecisionType: Int, valueMicros: Long, currencyCode: String) =
        on("onPaidEvent: $valuePrecisionType $valueMicros $currencyCode")
}

/** The first view of type [type] under [root], or null. */
fun <T : View> findViewOf(root: View, type: Class<T>): T? {
    // Depth-first and pre-order: the root is tested before its children, and children go in index
    // order, so the outermost and earliest match wins.
    if (type.isInstance(root)) return type.cast(root)
    if (root is ViewGroup) {
        for (i in 0 until root.childCount) findViewOf(root.getChildAt(i), type)?.let { return it }
    }
    return null
}

/** Which slot of the game's native banner is on the activity's window, and whether it is shown. */
fun bannerSlot(activity: Activity): String {
    val decor = activity.window.decorView
    // Native is checked first, so when a NativeAdView and an AdView are both attached the result
    // reports native.
    findViewOf(decor, NativeAdView::class.java)?.let { return "native (shown=${it.isShown})" }
    findViewOf(decor, AdView::class.java)?.let { return "banner fallback ${it.adUnitId} (shown=${it.isShown})" }
    return "none"
}

/**
 * The game's native banner: `-Dunit` native ad unit, `-Dbanner` fallback banner unit, `-Drefresh`
 * seconds, optional `-Dkey -Dvalue` (custom targeting: the stand-in takes the native texts from it).
 * Loads, prints which slot showed, hides, shows at the top, waits one refresh period, destroys.
 */
fun nativeBanner() {
    val activity = newActivity()
    val listener = GameBannerListener()
    val unit = arg("unit", "ca-app-pub-3940256099942544/2247696110")
    val bannerUnit = arg("banner", "ca-app-pub-3940256099942544/9214589741")
    // toInt throws on a non-numeric -Drefresh. The value is in seconds and drives both loadAd and
    // the later clock advance.
    val refresh = arg("refresh", "30").toInt()
    val key = arg("key", "")
    val banner = NativeBannerAndNormalBanner_Admob(activity, listener)
    say("loadAd native=$unit banner=$bannerUnit refresh=${refresh}s")
    // An empty -Dkey selects the overload without custom targeting; -Dvalue is read only when a
    // key is given.
    if (key.isEmpty()) banner.loadAd(unit, bannerUnit, refresh)
    else banner.loadAd(unit, bannerUnit, refresh, key, arg("value", ""))
    // Both outcomes end the wait: an event equal to onAdLoaded, or any event beginning with
    // onAdFailedToLoad, since that text carries the error.
    waitFor("the first load") { listener.events.any { it == "onAdLoaded" || it.startsWith("onAdFailedToLoad") } }
    say("slot: ${bannerSlot(activity)} | adUnitId=${banner.adUnitId} | adapter=${banner.mediationAdapterClassName}" +
        " | layout=${banner.bannerLayoutStyle} | height=${banner.lastBannerHeightPixels}px")
    banner.hide()
    // The main looper is drained after each call so that any queued view changes are in place
    // before bannerSlot reads the tree.
    idleMain()
    say("hide -> slot: ${bannerSlot(activity)}")
    banner.show(true)
    idleMain()
    say("show(alignTop) -> slot: ${bannerSlot(activity)}")
    // Load count before the wait; comparing it with the count afterwards shows whether the refresh
    // produced a new load, for example 1 -> 2.
    val loads = listener.events.count { it == "onAdLoaded" }
    say("waiting ${refresh}s for the refresh")
    // One refresh period of looper time, then idleMain runs whatever that period released.
    shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(refresh.toLong()))
    idleMain()
    say("after refresh: loads ${loads} -> ${listener.events.count { it == "onAdLoaded" }} | slot: ${bannerSlot(activity)}")
    banner.destroy()
    idleMain()
    say("destroy -> slot: ${bannerSlot(activity)}")
}

/** Loads one native ad through the AdMob SDK, with its texts given as custom targeting (the stand-in's way). */
fun loadNativeAd(activity: Activity, unit: String, assets: Map<String, String>): NativeAd {
    var ad: NativeAd? = null
    var error: LoadAdError? = null
    // Each asset becomes one custom targeting key and value on the request.
    val request = AdRequest.Builder().apply { assets.forEach { (k, v) -> addCustomTargeting(k, v) } }.build()
    AdLoader.Builder(activity, unit)
        .forNativeAd { ad = it }
        .withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) { error = loadAdError }
        })
        .build()
        .loadAd(request)
    waitFor("native ad $unit") { ad != null || error != null }
    // Inside a string call, error here resolves to Kotlin's error function, not the local
    // LoadAdError, so a failed load throws IllegalStateException carrying the AdMob message.
    return ad ?: error("native load failed: ${error?.message}")
}

/** Lays [view] out at the activity's size and draws it into a PNG under target/. */
fun saveScreenshot(activity: Activity, view: View, name: String): File {
    val dm = activity.resources.displayMetrics
    // Setting the view as content attaches it to the window before the manual measure and layout.
    activity.setContentView(view)
    // Exact specs force the view to the display size, so the layout and the bitmap share one size.
    view.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, dm.widthPixels, dm.heightPixels)
    val bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val file = File("target/$name.png")
    // parentFile is non-null because the path has a directory part, and mkdirs does nothing when
    // target already exists.
    file.parentFile.mkdirs()
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/**
 * The refined full-screen views as the game calls them: an app-install ad, a financial ad (`-Dprice`,
 * default 4.10% APY) and the reward flow (`-Damount`, `-Dlabel`), each through
 * RefinedFullscreenAdRouter.createAndBind under every preferred variant. Prints the picked style and
 * view, and saves one PNG per view under target/ (drawn with -Drobolectric.graphicsMode=NATIVE).
 */
fun refined() {
    // A fixed 360x780 dp qualifier gives every run the same display size, so the screenshots line
    // up.
    RuntimeEnvironment.setQualifiers("+w360dp-h780dp")
    val activity = newActivity()
    val unit = arg("unit", "ca-app-pub-3940256099942544/2247696110")
    val app = loadNativeAd(activity, unit, mapOf(
        "headline" to "Bubble Pop Saga", "body" to "Match bubbles and clear 500 levels.",
        "call_to_action" to "Install", "store" to "Google Play", "star_rating" to "4.6", "advertiser" to "Pop Games"))
    val financial = loadNativeAd(activity, unit, mapOf(
        "headline" to "High-yield savings", "body" to "No fees, FDIC insured.", "price" to arg("price", "4.10% APY"),
        "call_to_action" to "Open account", "advertiser" to "Example Bank"))
    val amount = arg("amount", "50").toInt()
    val label = arg("label", "Coins")
    val runs = mutableListOf<Triple<String, NativeAd, Boolean>>()
    // Each loop sets one preference and renders with it; an earlier loop's preference stays set
    // through the later loops until the reset at the end.
    for (style in RefinedFullscreenAdRouter.InterstitialStyle.values()) {
        RefinedFullscreenAdRouter.setPreferredInterstitialStyle(style)
        show(activity, "interstitial-$style", app, false, amount, label)
    }
    for (style in RefinedFullscreenAdRouter.RewardStyle.values()) {
        RefinedFullscreenAdRouter.setPreferredRewardStyle(style)
        show(activity, "reward-$style", app, true, amount, label)
    }
    for (theme in RefinedFullscreenAdRouter.FinancialTheme.values()) {
        RefinedFullscreenAdRouter.setPreferredFinancialTheme(theme)
        show(activity, "financial-$theme", financial, false, amount, label)
    }
    // The setters act on the router object itself, so the preferences are cleared here to let
    // later jobs get the router's own choice.
    RefinedFullscreenAdRouter.setPreferredInterstitialStyle(null)
    RefinedFullscreenAdRouter.setPreferredRewardStyle(null)
    RefinedFullscreenAdRouter.setPreferredFinancialTheme(null)
}

/**
 * Renders one variant. pickStyle is called apart from createAndBind only so the chosen style can
 * be printed; both get the same ad and reward flag.
 */
private fun show(activity: Activity, name: String, ad: NativeAd, rewardFlow: Boolean, amount: Int, label: String) {
    val style = RefinedFullscreenAdRouter.pickStyle(ad, rewardFlow)
    val view: RefinedFullscreenAdView = RefinedFullscreenAdRouter.createAndBind(activity, ad, rewardFlow, amount, label)
    // The callback only prints; the screenshot is taken without clicking either button.
    view.setCallback(object : RefinedFullscreenAdView.Callback {
        override fun onCtaClicked() = say("$name: onCtaClicked")
        override fun onCloseClicked() = say("$name: onCloseClicked")
    })
    val file = saveScreenshot(activity, view, "refined-$name")
    say("$name: pickStyle=$style view=${view.javaClass.simpleName} screenshot=$file")
}
