/*
 * Robolectric tests for RefinedFullscreenAdRouter. createAndBind takes a reward flag, a reward
 * amount and label, and an ad. It picks a view class from these, the ad's assets and three static
 * preferences, and binds the NativeAd to that view. pickStyle is checked on its own, with ads
 * whose texts push a financial score over or under the line. The preferences are static, so @After
 * resets all three to keep each test independent.
 */
package belvirex.pop.bubblegames.customads

import example.loadNativeAd
import example.newActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The game's refined full-screen views, picked and built by RefinedFullscreenAdRouter. */
@RunWith(RobolectricTestRunner::class)
class RefinedFullscreenAdRouterTest {
    private val activity = newActivity()
    /**
     * Every ad uses the same unit id, and only its assets vary, given as key-value pairs.
     */
    private fun ad(vararg assets: Pair<String, String>) = loadNativeAd(activity, "ca-app-pub-1/9", mapOf(*assets))

    @After
    fun resetPreferences() {
        // Passing null restores the router's default choice for that preference.
        RefinedFullscreenAdRouter.setPreferredInterstitialStyle(null)
        RefinedFullscreenAdRouter.setPreferredRewardStyle(null)
        RefinedFullscreenAdRouter.setPreferredFinancialTheme(null)
    }

    @Test
    fun createAndBindBuildsThePreferredViewBoundToTheAd() {
        val app = ad("headline" to "Bubble Pop", "store" to "Google Play", "star_rating" to "4.5")
        val bank = ad("headline" to "Savings", "price" to "4.10% APY", "body" to "No fees")
        RefinedFullscreenAdRouter.setPreferredInterstitialStyle(RefinedFullscreenAdRouter.InterstitialStyle.APP_STORE_SPLIT)
        RefinedFullscreenAdRouter.setPreferredRewardStyle(RefinedFullscreenAdRouter.RewardStyle.FOCUSED)
        RefinedFullscreenAdRouter.setPreferredFinancialTheme(RefinedFullscreenAdRouter.FinancialTheme.DARK_FINTECH)

        // The arguments after the ad are the reward flag, the amount and the label; an
        // interstitial passes 0 and null.
        val split = RefinedFullscreenAdRouter.createAndBind(activity, app, false, 0, null)
        assertEquals(RefinedInterstitialSplitView::class.java, split.javaClass)
        assertEquals(app, split.nativeAdView.nativeAd)
        val reward = RefinedFullscreenAdRouter.createAndBind(activity, app, true, 50, "Gems")
        assertEquals(RefinedRewardFocusedView::class.java, reward.javaClass)
        // The reward amount 50 and the label Gems are worked into the call-to-action text of the
        // focused reward view.
        assertEquals("\u25B6  Watch Ad \u00B7 Get 50 Gems", (reward.nativeAdView.callToActionView as android.widget.TextView).text.toString())
        // The bank ad has a price and a rate, so it goes to the financial view, here in the chosen
        // fintech theme.
        assertEquals(RefinedFinancialFintechView::class.java,
            RefinedFullscreenAdRouter.createAndBind(activity, bank, false, 0, null).javaClass)

        // Calls the reset directly so the rest of the test checks the default views with no
        // preferences set.
        resetPreferences()
        assertEquals(RefinedInterstitialView::class.java, RefinedFullscreenAdRouter.createAndBind(activity, app, false, 0, null).javaClass)
        assertEquals(RefinedRewardView::class.java, RefinedFullscreenAdRouter.createAndBind(activity, app, true, 0, null).javaClass)
        val financial = RefinedFullscreenAdRouter.createAndBind(activity, bank, false, 0, null)
        assertEquals(RefinedFinancialView::class.java, financial.javaClass)
        // The default financial view must also bind the body asset.
        assertEquals("No fees", (financial.nativeAdView.bodyView as android.widget.TextView).text.toString())
    }

    @Test
    fun pickStyleChoices() {
        // A percentage in the price makes this ad financial without any keyword.
        val rate = ad("headline" to "Savings", "price" to "4.10%")
        // The reward flow wins, even over a financial ad.
        assertEquals(RefinedFullscreenAdRouter.Style.REWARD_DROP, RefinedFullscreenAdRouter.pickStyle(rate, true))
        // Without the reward flag, the same ad goes to the financial style.
        assertEquals(RefinedFullscreenAdRouter.Style.PRIVATE_BANKING, RefinedFullscreenAdRouter.pickStyle(rate, false))
        // A rate in the headline (+2) with a keyword (+1) is financial; an app-install store takes 2 off.
        assertEquals(RefinedFullscreenAdRouter.Style.PRIVATE_BANKING,
            RefinedFullscreenAdRouter.pickStyle(ad("headline" to "Earn 4% APY"), false))
        assertEquals(RefinedFullscreenAdRouter.Style.CINEMA_HERO,
            RefinedFullscreenAdRouter.pickStyle(ad("headline" to "Earn 4% APY", "store" to "Google Play"), false))
        // A finance call to action alone is enough; a plain game ad is not financial.
        assertEquals(RefinedFullscreenAdRouter.Style.PRIVATE_BANKING,
            RefinedFullscreenAdRouter.pickStyle(ad("headline" to "Hello", "call_to_action" to "Apply now"), false))
        assertEquals(RefinedFullscreenAdRouter.Style.CINEMA_HERO,
            RefinedFullscreenAdRouter.pickStyle(ad("headline" to "Bubble Pop", "call_to_action" to "Install"), false))
    }
}
