/*
 * Drives the custom-event classes through CustomEventHost the way the hosting SDK would, and
 * asserts the exact order of the callback strings recorded in host.events. Each test gives the
 * host a class name or an instance along with a server parameter. The cases cover callback order
 * for interstitial, rewarded and banner, the ad unit id checks, a repeated load while an ad is
 * held, and initialize failures.
 */
package belvirex.pop.bubblegames.customads

import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.admanager.AdManagerAdView
import example.CustomEventHost
import example.idleMain
import example.newActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The custom events as the AdMob SDK hosts them (initialize, load, show or banner view). */
@RunWith(RobolectricTestRunner::class)
class AdmobCustomEventTest {
    private val activity = newActivity()
    private val host = CustomEventHost(activity)

    @Test
    fun interstitialLoadsAndShowsInOrder() {
        // A full interstitial run must produce exactly these four callbacks in order, from
        // initialization through close.
        host.run("LDAdmobCustomEventInterstitial_Admob", "ca-app-pub-1/2")
        assertEquals(listOf("onInitializationSucceeded", "onSuccess", "onAdOpened", "onAdClosed"), host.events)
    }

    @Test
    fun rewardedReportsTheRewardBetweenOpenAndClose() {
        // The reward callback must come after video start and before video complete, and its text
        // is matched exactly, trailing space included.
        host.run("LDAdmobCustomEventRewardedVideo_Admob", "ca-app-pub-1/3")
        assertEquals(
            listOf("onInitializationSucceeded", "onSuccess", "onAdOpened", "onVideoStart",
                "onUserEarnedReward: 1 ", "onVideoComplete", "onAdClosed"),
            host.events,
        )
    }

    @Test
    fun bannerHandsOverItsLoadedView() {
        host.run("LDAdmobCustomEventBanner_GAM3", "/6499/banner")
        // Index 1 is the load result, which follows the initialization callback.
        assertEquals("onSuccess", host.events[1])
        // host.loaded holds the loaded custom event; its view is an AdManagerAdView with the
        // requested unit id and a single child view.
        val view = (host.loaded as LDAdmobCustomEventBanner_GAM3).view as AdManagerAdView
        assertEquals("/6499/banner", view.adUnitId)
        assertEquals(1, view.childCount)
    }

    @Test
    fun serverParameterChecks() {
        val admob = LDAdmobCustomEventInterstitial_Admob()
        // Empty and non-"ca-app-pub" ids fail the load at once; showing then does nothing.
        host.load(admob, "")
        host.load(admob, "/6499/interstitial")
        admob.showAd(activity)
        idleMain()
        assertEquals(
            listOf("onFailure: 1 Invalid ad unit id: ", "onFailure: 1 Invalid ad unit id: /6499/interstitial"),
            host.events,
        )

        // The Ad Manager events take any non-empty id, and the SDK's load failure reaches the host.
        host.events.clear()
        host.load(LDAdmobCustomEventInterstitial_GAM(), "not-a-unit")
        assertEquals(listOf("onFailure: 1 Invalid ad unit id: not-a-unit"), host.events)
    }

    @Test
    fun aSecondLoadWhileAnAdIsHeldIsAnsweredWithThatAd() {
        val admob = LDAdmobCustomEventRewardedVideo_GAM2()
        host.load(admob, "/6499/rewarded")
        // A second load of the same instance while its ad is held yields a second onSuccess.
        host.load(admob, "/6499/rewarded")
        assertEquals(listOf("onSuccess", "onSuccess"), host.events)
    }

    @Test
    fun initializeNeedsAnActivityAndAConfigurationOfItsFormat() {
        val banner = LDAdmobCustomEventBanner_GAM4()
        // Initialize fails with an application context in place of an activity, and it fails with
        // an interstitial format for a banner event; both attempts must fail.
        host.initialize(banner, "/6499/banner", context = activity.applicationContext)
        host.initialize(banner, "/6499/banner", format = AdFormat.INTERSTITIAL)
        assertEquals(2, host.events.count { it.startsWith("onInitializationFailed") })
    }
}
