/*
 * Drives the game's two full-screen native wrappers under Robolectric and inspects the
 * NativeActivity they start. nativeFullscreenJob loads and shows, then plays the system's part by
 * building the activity from the intent the wrapper started. It reports which template layout is
 * present and the visible texts, and saves a screenshot. It then presses back early, runs the
 * countdown and presses back again. nativeInterstitial and nativeRewarded differ only in the
 * wrapper class and the job name.
 */
package example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import belvirex.pop.bubblegames.customads.Interstitial_Native_Admob
import belvirex.pop.bubblegames.customads.NativeActivity
import belvirex.pop.bubblegames.customads.R
import belvirex.pop.bubblegames.customads.Reward_Native_Admob
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/** Native ads shown full screen by the game's Interstitial_Native_Admob and Reward_Native_Admob. */

/** The templates NativeActivity can show, by the id its layouts give them. */
val nativeTemplateIds = linkedMapOf(
    R.id.pop_template_max to "PopTemplateViewMax (activity_native_big_max)",
    R.id.pop_template_frame to "PopTemplateViewFrame (activity_native_big_frame)",
    R.id.pop_template_max_icon_top to "PopTemplateViewMaxIconTop (activity_native_big_max_icon_top)",
    R.id.pop_template_max_no_icon to "PopTemplateViewNormalNoIcon (activity_native_big_max_no_icon)",
    R.id.pop_template_frame_no_icon to "PopTemplateViewFrameNoIcon (activity_native_big_frame_no_icon)",
)

/** The template shown by [activity], or null. */
fun shownTemplate(activity: Activity): String? =
    nativeTemplateIds.entries.firstOrNull { activity.findViewById<View>(it.key) != null }?.value

/** The texts of the template's views, as the user sees them (views not in the layout or not visible are left out). */
fun templateTexts(activity: Activity): Map<String, String> = listOf(
    "headline" to R.id.primary, "store/advertiser" to R.id.secondary2, "rating" to R.id.startNum,
    "call to action" to R.id.btntext, "countdown" to R.id.delayTime2, "back label" to R.id.btntext2,
).mapNotNull { (name, id) ->
    activity.findViewById<TextView>(id)?.takeIf { it.isShown }?.let { name to it.text.toString() }
}.toMap()

/**
 * The system's part after the wrapper's startActivity: starts the NativeActivity it asked for
 * (null when it asked for none).
 */
fun launchNativeActivity(host: Activity): ActivityController<NativeActivity>? {
    // nextStartedActivity consumes the intent, so this returns null when show started nothing.
    val intent = shadowOf(host).nextStartedActivity ?: return null
    // Any activity other than NativeActivity fails the check, with the started component in the
    // message.
    check(intent.component?.className == NativeActivity::class.java.name) { "started ${intent.component}" }
    return Robolectric.buildActivity(NativeActivity::class.java, intent).setup()
}

/** Draws the activity's window into a PNG under target/ (needs Robolectric's native graphics). */
fun screenshot(activity: Activity, name: String): File {
    val root = activity.window.decorView
    // Uses the decor view's current size, so the activity must already be laid out; a zero width
    // or height makes createBitmap throw.
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    val file = File("target", "$name.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** Runs the clock second by second until the back button shows (the countdown's end) or [maxSeconds] pass. */
fun runCountdown(activity: Activity, maxSeconds: Int): Int {
    val back = activity.requireViewById<View>(R.id.backbtn2)
    var seconds = 0
    // Stops at the first check where the back button is visible, or at maxSeconds. The result is
    // the number of looper seconds advanced: if back shows after the fifth step, it returns 5.
    while (back.visibility != View.VISIBLE && seconds < maxSeconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        seconds++
        templateTexts(activity)["countdown"]?.let { say("countdown: $it") }
    }
    return seconds
}

/**
 * One wrapper's run: load with the unit and the custom targeting from the command line, show, let
 * the system start NativeActivity, report the template and its texts, save a screenshot, run the
 * countdown, close with the back button, destroy.
 */
private fun nativeFullscreenJob(
    job: String,
    name: String,
    host: Activity,
    load: (String, String?, String?) -> Unit,
    show: () -> Unit,
    destroy: () -> Unit,
) {
    // The default unit is empty and is passed to the wrapper unchanged.
    val unit = arg("unit", "")
    // Blank properties count as absent, so loadAd gets null instead of an empty key or value.
    val key = System.getProperty("targetingKey")?.takeIf { it.isNotEmpty() }
    val value = System.getProperty("targetingValue")?.takeIf { it.isNotEmpty() }
    say("$name.loadAd('$unit', $key, $value)")
    load(unit, key, value)
    idleMain()
    say("$name.show()")
    show()
    idleMain()
    // Null when show started no activity, for instance after a failed load; the job then only
    // destroys the wrapper.
    val controller = launchNativeActivity(host)
    if (controller == null) {
        say("no NativeActivity started")
        destroy()
        return
    }
    val activity = controller.get()
    // The activity can finish during setup; then the template checks are skipped, but the
    // controller is still taken down below.
    if (activity.isFinishing) {
        say("NativeActivity finished at once")
    } else {
        say("template shown: ${shownTemplate(activity)}")
        templateTexts(activity).forEach { (k, v) -> say("$k: '$v'") }
        say("screenshot: ${screenshot(activity, job).path}")
        say("back button before the countdown's end: clicked")
        // This click comes before the countdown, so the report shows what an early back press
        // does.
        activity.requireViewById<View>(R.id.backbtn2).performClick()
        val seconds = runCountdown(activity, 60)
        say("countdown ended after $seconds s: back button visible")
        say("back button: clicked")
        activity.requireViewById<View>(R.id.backbtn2).performClick()
        idleMain()
    }
    // Read after the last click; true means the back button closed the screen.
    say("NativeActivity finishing: ${activity.isFinishing}")
    controller.pause().stop().destroy()
    destroy()
    idleMain()
}

/**
 * The method references are bound to this wrapper instance, so the shared job drives its loadAd,
 * show and destroy.
 */
fun nativeInterstitial() {
    val host = newActivity()
    val ad = Interstitial_Native_Admob(host, GameAdListener())
    nativeFullscreenJob("native-interstitial", "Interstitial_Native_Admob", host, ad::loadAd, ad::show, ad::destroy)
}

fun nativeRewarded() {
    val host = newActivity()
    val ad = Reward_Native_Admob(host, GameAdListener())
    nativeFullscreenJob("native-rewarded", "Reward_Native_Admob", host, ad::loadAd, ad::show, ad::destroy)
}
