/*
 * Tests NativeBannerAndNormalBanner_Admob, which places a native ad in the activity's decor view
 * and falls back to a regular AdView banner when the native load fails. Views are found by type
 * under the decor view with findViewOf. The main looper is idled, or advanced by a set time, so
 * that loads, refreshes and removals have run before each check. The cases cover show, hide and a
 * refresh after 30 s, the fallback to the banner unit, and a single combined failure.
 */
package belvirex.pop.bubblegames.customads

import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAdView
import example.GameBannerListener
import example.findViewOf
import example.idleMain
import example.newActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The game's native banner, with the AdMob banner as its fallback. */
@RunWith(RobolectricTestRunner::class)
class NativeBannerTest {
    private val activity = newActivity()
    private val listener = GameBannerListener()
    private val decor get() = activity.window.decorView

    @Test
    fun nativeBannerShowsHidesAndRefreshes() {
        val banner = NativeBannerAndNormalBanner_Admob(activity, listener)
        // The arguments are the native unit, the banner unit, 30, and two strings; the headline
        // view later reads "Pop!", and advancing 30 s gives a second load.
        banner.loadAd("ca-app-pub-1/7", "ca-app-pub-1/8", 30, "headline", "Pop!")
        idleMain()
        val view = findViewOf(decor, NativeAdView::class.java)!!
        assertEquals("Pop!", (view.headlineView as android.widget.TextView).text.toString())
        // A successful native load adds no fallback AdView, and adUnitId reports the native unit.
        assertNull(findViewOf(decor, AdView::class.java))
        assertEquals("ca-app-pub-1/7", banner.adUnitId)
        assertTrue(view.isShown)
        // hide() and show(true) only toggle visibility; a NativeAdView is still found and shown
        // after show(true).
        banner.hide()
        idleMain()
        assertTrue(!view.isShown)
        banner.show(true)
        idleMain()
        assertTrue(findViewOf(decor, NativeAdView::class.java)!!.isShown)

        // Advancing the looper 30 s triggers a refresh, which is why onAdLoaded and onAdImpression
        // each appear twice.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(30))
        assertEquals(listOf("onAdLoaded", "onAdImpression", "onAdLoaded", "onAdImpression"), listener.events)
        banner.destroy()
        idleMain()
        // destroy() removes the native view from the decor view.
        assertNull(findViewOf(decor, NativeAdView::class.java))
    }

    @Test
    fun failedNativeLoadFallsBackToTheBanner() {
        val banner = NativeBannerAndNormalBanner_Admob(activity, listener)
        banner.loadAd("not-a-unit", "ca-app-pub-1/8", 30)
        idleMain()
        assertNull(findViewOf(decor, NativeAdView::class.java))
        val adView = findViewOf(decor, AdView::class.java)
        assertNotNull(adView)
        // After the fallback, both the AdView and banner.adUnitId carry the banner unit.
        assertEquals("ca-app-pub-1/8", adView!!.adUnitId)
        assertEquals("ca-app-pub-1/8", banner.adUnitId)
        // The native failure is held back: the game hears only the banner's outcome.
        assertEquals(listOf("onAdLoaded", "onAdImpression"), listener.events)
    }

    @Test
    fun failuresReachTheGameOnceForTheWholeWaterfall() {
        NativeBannerAndNormalBanner_Admob(activity, listener).loadAd("not-a-unit", "also-bad", 30)
        idleMain()
        assertEquals(1, listener.events.size)
        // Both failures arrive as a single onAdFailedToLoad with code 902 whose text names the
        // native error and the banner error.
        assertTrue(listener.events[0], listener.events[0].startsWith("onAdFailedToLoad: 902 [Native] code=1"))
        assertTrue(listener.events[0].contains("[Banner] code=1"))

        // With no banner unit there is no fallback: the native error goes to the game as it is.
        listener.events.clear()
        val other = newActivity()
        // This single-argument load gives only a native unit, so there is nothing to fall back to.
        NativeBannerAndNormalBanner_Admob(other, listener).loadAd("not-a-unit")
        idleMain()
        assertEquals(listOf("onAdFailedToLoad: 1 Invalid ad unit id: not-a-unit"), listener.events)
        assertNull(findViewOf(other.window.decorView, AdView::class.java))
    }
}
