/*
 * Calls the game-side wrappers Interstitial_Admob and Rewardad_Admob directly and checks the
 * callback strings that GameAdListener records. idleMain runs pending main-looper work between
 * steps, so asynchronous loads and shows have delivered their callbacks before each assertion. The
 * tests cover a load and a single show with the reported ad source, the reward of a rewarded show,
 * and how failed loads, a failed reload over a held ad, and destroy reach the listener.
 */
package belvirex.pop.bubblegames.customads

import example.GameAdListener
import example.idleMain
import example.newActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The game's AdMob wrappers, as the game calls them. */
@RunWith(RobolectricTestRunner::class)
class AdmobWrapperTest {
    private val activity = newActivity()
    private val listener = GameAdListener()

    @Test
    fun interstitialLoadsReportsItsSourceAndShowsOnce() {
        val ad = Interstitial_Admob(activity, listener)
        ad.loadAd("ca-app-pub-1/2", "segments", "group", "a")
        idleMain()
        // After the load, the source instance id equals the unit id and the adapter class is the
        // one named here.
        assertEquals("ca-app-pub-1/2", ad.adSourceInstanceId)
        assertEquals("com.google.ads.mediation.admob.AdMobAdapter", ad.mediationAdapterClassName)
        ad.show()
        idleMain()
        // The first show consumes the ad, so the second show fails with "ad is Null" without
        // needing idleMain.
        ad.show()
        assertEquals(listOf("onAdLoaded", "onAdOpened", "onAdClosed", "onAdFailedToShow: ad is Null"), listener.events)
    }

    @Test
    fun rewardedReachesTheGameWithTheReward() {
        val ad = Rewardad_Admob(activity, listener)
        ad.loadAd("ca-app-pub-1/3", null, null, null)
        idleMain()
        ad.show()
        idleMain()
        assertEquals(listOf("onAdLoaded", "onAdOpened", "onUserEarnedReward", "onAdClosed"), listener.events)
    }

    @Test
    fun failedLoadsAndShowsReachTheListener() {
        val ad = Rewardad_Admob(activity, listener)
        // An empty id fails the load with this exact message, and the show that follows finds no
        // ad.
        ad.loadAd("", null, null, null)
        idleMain()
        ad.show()
        assertEquals(listOf("onAdFailedToLoad: 1 Invalid ad unit id: it is empty.", "onAdFailedToShow: ad is Null"), listener.events)

        // While a loaded ad is held, a failed reload is dropped and the ad still shows; destroy drops it.
        listener.events.clear()
        val inter = Interstitial_Admob(activity, listener)
        inter.loadAd("ca-app-pub-1/2", null, null, null)
        // The empty-id reload over a held ad produces no event; destroy() then drops the held ad,
        // so the show fails.
        inter.loadAd("", null, null, null)
        idleMain()
        inter.destroy()
        idleMain()
        inter.show()
        assertEquals(listOf("onAdLoaded", "onAdFailedToShow: ad is Null"), listener.events)
    }
}
