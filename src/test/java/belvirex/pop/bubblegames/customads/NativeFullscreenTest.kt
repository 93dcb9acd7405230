/*
 * Robolectric tests that drive the native-ad wrappers from loadAd and show into NativeActivity,
 * then move the main looper's virtual clock to check when the close control works and in what
 * order the listener hears events. Other tests skip the wrappers. They load a real NativeAd
 * through AdLoader, using custom targeting as its texts, and hand it to NativeActivity through its
 * static curNativeAd and isRV. This checks which template the force-layout file picks and which
 * assets the skip-mask file leaves unregistered. NativeActivity's statics outlive a test, so each
 * test sets what it relies on, and the two files are deleted after every test.
 */
package belvirex.pop.bubblegames.customads

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import example.GameAdListener
import example.idleMain
import example.launchNativeActivity
import example.nativeTemplateIds
import example.newActivity
import example.shownTemplate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Native ads shown full screen through NativeActivity and its templates. */
@RunWith(RobolectricTestRunner::class)
class NativeFullscreenTest {
    /**
     * JUnit builds a new test instance per test method, so every test gets its own resumed host
     * activity and an empty listener.
     */
    private val host = newActivity()
    private val listener = GameAdListener()

    /** The device files that NativeActivity and NativeAssetSkipMask read, where they read them. */
    private val forceLayout = File("/data/local/tmp/force_native_layout.txt")
    /**
     * Under Robolectric these are ordinary files on the machine running the tests, which is why
     * write creates the parent directory before writing.
     */
    private val skipMask = File("/data/local/tmp/native_skip_assets.txt")

    /**
     * Runs after every test, failed ones included, so a forced layout or mask never reaches the
     * next test; deleting a file that is not there does no harm.
     */
    @After
    fun removeDeviceFiles() {
        forceLayout.delete()
        skipMask.delete()
    }

    /**
     * Replaces the whole file with exactly one line; earlier content is overwritten, not appended
     * to.
     */
    private fun write(file: File, line: String) {
        file.parentFile!!.mkdirs()
        file.writeText(line + "\n")
    }

    /**
     * Runs every runnable due within the given span of virtual time, so countdowns and close
     * delays pass without real waiting.
     */
    private fun clock(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * requireViewById throws if the shown template has no such view, which fails the test at once
     * instead of returning null.
     */
    private fun Activity.back() = requireViewById<View>(R.id.backbtn2)

    private fun Activity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    @Test
    fun interstitialShowsTheMaxTemplateAndClosesAfterSixSeconds() {
        val ad = Interstitial_Native_Admob(host, listener)
        ad.loadAd("ca-app-pub-1/2", "store", "Google Play")
        idleMain()
        ad.show()
        val activity = launchNativeActivity(host)!!.get()
        assertEquals("PopTemplateViewMax (activity_native_big_max)", shownTemplate(activity))
        // The test expects the headline view to show the ad unit id and the store view to show the
        // value passed for the store key.
        assertEquals("ca-app-pub-1/2", activity.text(R.id.primary))
        assertEquals("Google Play", activity.text(R.id.secondary2))

        // At five seconds the close delay has not passed, so the click must not finish the screen;
        // one more second reaches six, when the button is visible and a click closes it.
        clock(5)
        activity.back().performClick()
        assertFalse(activity.isFinishing)
        clock(1)
        assertEquals(View.VISIBLE, activity.back().visibility)
        activity.back().performClick()
        assertTrue(activity.isFinishing)
        // Even the interstitial reports onUserEarnedReward, and it comes before onAdClosed.
        assertEquals(listOf("onAdLoaded", "onAdOpened", "onUserEarnedReward", "onAdClosed"), listener.events)
    }

    @Test
    fun rewardedCountsDownFifteenSecondsBeforeTheReward() {
        val ad = Reward_Native_Admob(host, listener)
        ad.loadAd("ca-app-pub-1/3", "call_to_action", "Play now")
        idleMain()
        ad.show()
        val controller = launchNativeActivity(host)!!
        val activity = controller.get()
        assertEquals("PopTemplateViewNormalNoIcon (activity_native_big_max_no_icon)", shownTemplate(activity))
        assertEquals("Play now", activity.text(R.id.btntext))
        // The countdown text already reads 14 right after launch, so reaching the reward takes 14
        // more seconds of clock, then one more before back is accepted.
        assertEquals("Reward in 14 seconds", activity.text(R.id.delayTime2))

        clock(14)
        // At 14 seconds the close control is still hidden and a back press is ignored; at 15 back
        // finishes the screen.
        assertEquals(View.INVISIBLE, activity.back().visibility)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        clock(1)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // Drives the closed screen through the rest of its lifecycle; the test expects destroy to
        // leave the static curNativeAd null.
        controller.pause().stop().destroy()
        assertNull(NativeActivity.curNativeAd)
        assertEquals(listOf("onAdLoaded", "onAdOpened", "onUserEarnedReward", "onAdClosed"), listener.events)
    }

    @Test
    fun aClosedScreenDestroyedAfterTheNextShowLeavesThatAdAlone() {
        val interstitial = Interstitial_Native_Admob(host, listener)
        interstitial.loadAd("ca-app-pub-1/2")
        idleMain()
        interstitial.show()
        val closed = launchNativeActivity(host)!!
        // Six seconds pass the interstitial's close delay, so the click below really closes the
        // first screen.
        clock(6)
        closed.get().back().performClick()
        // The game shows its rewarded ad before the closed screen gets its onDestroy.
        val rewarded = Reward_Native_Admob(host, listener)
        rewarded.loadAd("ca-app-pub-1/3")
        idleMain()
        rewarded.show()
        // Captures the ad the rewarded show installed in the shared static, before the stale
        // screen is destroyed.
        val next = NativeActivity.curNativeAd
        closed.pause().stop().destroy()
        // The old screen's onDestroy must neither clear nor replace the newer ad, and isRV must
        // still mark the rewarded flow.
        assertSame(next, NativeActivity.curNativeAd)
        assertTrue(NativeActivity.isRV)
        // The rewarded ad contributes only onAdLoaded, because its NativeActivity is never built
        // in this test.
        assertEquals(listOf("onAdLoaded", "onAdOpened", "onUserEarnedReward", "onAdClosed", "onAdLoaded"), listener.events)
    }

    /** A native ad with every text, loaded through the SDK as the wrappers load theirs. */
    private fun fullAd(): NativeAd {
        var loaded: NativeAd? = null
        val request = AdRequest.Builder()
            .addCustomTargeting("headline", "Bubble Quest")
            .addCustomTargeting("call_to_action", "Install")
            .addCustomTargeting("store", "Google Play")
            .addCustomTargeting("star_rating", "4.5")
            .build()
        // The forNativeAd callback stores the ad, and idleMain runs the answer posted to the main
        // looper; the !! below fails the test if none arrived.
        AdLoader.Builder(host, "ca-app-pub-1/4").forNativeAd { loaded = it }.build().loadAd(request)
        idleMain()
        return loaded!!
    }

    /** Shows [ad] the way the wrappers hand it to NativeActivity; returns the activity and its NativeAdView. */
    private fun show(ad: NativeAd): Pair<Activity, NativeAdView> {
        // Sets the two statics as the wrappers do before starting NativeActivity; isRV false
        // selects the interstitial path.
        NativeActivity.curNativeAd = ad
        NativeActivity.isRV = false
        val activity = Robolectric.buildActivity(NativeActivity::class.java).setup().get()
        idleMain()
        // Each key of nativeTemplateIds is a template container id; single() fails unless exactly
        // one template is in the layout.
        val template = nativeTemplateIds.keys.mapNotNull { activity.findViewById<ViewGroup>(it) }.single()
        // The test expects the template's first child to be the NativeAdView that the ad is
        // registered on.
        return activity to template.getChildAt(0) as NativeAdView
    }

    @Test
    fun theForceLayoutFilePicksEachTemplateAndEachBindsItsTextsAndCta() {
        val expected = listOf(
            "0" to "PopTemplateViewMax", "1" to "PopTemplateViewFrame", "2" to "PopTemplateViewMaxIconTop",
            "3" to "PopTemplateViewNormalNoIcon", "4" to "PopTemplateViewFrameNoIcon", "not a number" to "PopTemplateViewMax",
        )
        // A line that is not a number must fall back to the same template as 0.
        for ((line, template) in expected) {
            write(forceLayout, line)
            val ad = fullAd()
            val (activity, view) = show(ad)
            // shownTemplate yields "name (layout)"; matching the name plus a space keeps
            // PopTemplateViewMax from also matching PopTemplateViewMaxIconTop.
            assertTrue(line, shownTemplate(activity)!!.startsWith("$template "))
            assertEquals(line, "Bubble Quest", activity.text(R.id.primary))
            assertEquals(line, "Install", activity.text(R.id.btntext))
            assertSame(line, activity.findViewById(R.id.installbtn), view.callToActionView)
            assertSame(line, activity.findViewById(R.id.primary), view.headlineView)
            assertSame(line, ad, view.nativeAd)
        }
    }

    @Test
    fun theSkipMaskLeavesAssetsUnregisteredWhereTheTemplateHonoursIt() {
        // The mask names CTA, headline and icon, separated by a comma and a space; templates 0 and
        // 2 honour it and template 3 does not.
        write(skipMask, "CTA, headline icon")
        for ((line, honours) in listOf("0" to true, "2" to true, "3" to false)) {
            write(forceLayout, line)
            val (activity, view) = show(fullAd())
            // Texts are still shown when the mask applies; only registration on the NativeAdView
            // is left out.
            assertEquals(line, "Bubble Quest", activity.text(R.id.primary))
            assertEquals(line, "Install", activity.text(R.id.btntext))
            assertEquals(line, !honours, view.callToActionView != null)
            assertEquals(line, !honours, view.headlineView != null)
            // The icon is checked only where the mask is honoured.
            if (honours) assertNull(line, view.iconView)
        }
        // The rating shows the icon in the max template; the store stays registered there.
        write(forceLayout, "0")
        val (activity, view) = show(fullAd())
        assertEquals("4.5", activity.text(R.id.startNum))
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.icon).visibility)
        assertSame(activity.findViewById(R.id.secondary2), view.storeView)
    }

    @Test
    fun failuresStillEndWithRewardAndClose() {
        val ad = Interstitial_Native_Admob(host, listener)
        // An empty unit id fails the load, and the following show has no ad to show.
        ad.loadAd("")
        idleMain()
        ad.show()
        assertEquals(
            listOf("onAdFailedToLoad: 1 Invalid ad unit id: it is empty.", "onAdFailedToShow: ad is null", "onUserEarnedReward", "onAdClosed"),
            listener.events,
        )

        // NativeActivity started with no ad finishes at once, closing (and rewarding) through its callback.
        listener.events.clear()
        // Clears any ad left by the first half, so the activity starts with nothing to show.
        NativeActivity.curNativeAd = null
        NativeActivity.mediationAdCallback = object : NativeActivityCallBack {
            override fun onAdOpened() = listener.onAdOpened()
            override fun onAdClosed() = listener.onAdClosed()
            override fun onUserEarnedReward() = listener.onUserEarnedReward()
        }
        // setup runs onCreate, so the test expects the activity to be finishing already and to
        // have sent the reward and the close through the callback.
        val activity = Robolectric.buildActivity(NativeActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(listOf("onUserEarnedReward", "onAdClosed"), listener.events)
    }
}
