package example

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The README's start: plays the host's part (app, game, AdMob SDK) for one job under Robolectric.
 *
 *     mvn -q -Pexample test -Djob=NAME [-Dunit=AD_UNIT] [-Dsettings=FILE] [-DappKey=KEY]
 *
 * Each job calls the project's real entry point and prints every callback and result.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [io.cloudx.sdk.internal.renderer.vast.VideoPageEngine::class])
class ExampleRun {

    /**
     * A single test runs the job named by -Djob, so one Maven command runs one job.
     */
    @Test
    fun run() {
        // With no -Djob, job is empty and the run fails as an unknown job.
        val job = System.getProperty("job").orEmpty()
        when (job) {
            "admob-custom-event" -> admobCustomEvent()
            "admob-interstitial" -> admobInterstitial()
            "admob-rewarded" -> admobRewarded()
            "moloco-crash" -> OtherSdkJobs.molocoCrash()
            "unity-capabilities" -> OtherSdkJobs.unityCapabilities()
            "native-interstitial" -> nativeInterstitial()
            "native-rewarded" -> nativeRewarded()
            "native-banner" -> nativeBanner()
            "refined" -> refined()
            "initialize" -> InitJobs.initialize()
            "interstitial" -> FullscreenJobs.interstitial()
            "rewarded" -> FullscreenJobs.rewarded()
            "appopen" -> FullscreenJobs.appOpen()
            "banner" -> InlineJobs.banner()
            "mrec" -> InlineJobs.mrec()
            "native" -> InlineJobs.native()
            "vast-interstitial" -> VastJobs.interstitial()
            "vast-rewarded" -> VastJobs.rewarded()
            "vast-banner" -> VastJobs.banner()
            "privacy" -> PrivacyJobs.privacy()
            "arbiter" -> PrivacyJobs.arbiter()
            "revenue" -> PrivacyJobs.revenue()
            "mediated-interstitial" -> MediatorJobs.mediatedInterstitial()
            "debugger" -> ToolsJobs.debugger()
            "unity" -> ToolsJobs.unity()
            else -> error("unknown job '$job'")
        }
    }
}

/** A command-line setting (-Dname=value), or [default]. */
fun arg(name: String, default: String): String = System.getProperty(name)?.takeIf { it.isNotEmpty() } ?: default

/**
 * The prefix separates this output from the SDKs' own logging.
 */
fun say(line: String) = println("[example] $line")

/** Runs the main looper (where the SDKs call back) until [done] holds, or fails after [timeoutMs]. */
fun waitFor(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
    // With the default 15 000 ms, the loop gives up after about 15 s of real time, not looper
    // time.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        shadowOf(Looper.getMainLooper()).idle()
        // Checked again right after idling, so a callback delivered in that drain ends the wait
        // even once time is up.
        if (done()) return
        // Fails with IllegalStateException naming what was awaited.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // The pause lets background threads post their results before the next drain.
        Thread.sleep(10)
    }
}
