// Stand-in for the WebView's page engine under Robolectric (which runs no page): every WebView that
// gets a client reports its loads as finished, as a real engine would, and for the VAST video page
// plays the <video> element's part, posting the player events the page would post to
// CloudXVASTBridge through the androidx.webkit stand-in. It also takes the frame that layout gives the
// WebView, as the engine's view delegate does (without it a WebView stays 0x0 and is never on screen).
package io.cloudx.sdk.internal.renderer.vast

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewCompat
import java.lang.ref.WeakReference
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(WebView::class)
class VideoPageEngine : ShadowWebView() {

    @RealObject
    private lateinit var view: WebView

    @Implementation
    override fun setWebViewClient(client: WebViewClient) {
        // The client is stored before the callbacks are switched on, so the first load already
        // reaches it.
        super.setWebViewClient(client)
        // Loads from now on call onPageStarted and onPageFinished, on the main looper.
        performSuccessfulPageLoadClientCallbacks()
        // Weak references keep the registry from holding destroyed pages alive; the same lock
        // guards reads in startedVideoPages.
        synchronized(views) { views.add(WeakReference(view)) }
    }

    /** WebView hands its frame to the engine; the engine sets it on the view. */
    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        reflector(ViewFrame::class.java, view).setFrame(left, top, right, bottom)

    @ForType(android.view.View::class)
    internal interface ViewFrame {
        @Direct
        fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
    }

    companion object {
        private const val ORIGIN = "https://appassets.androidplatform.net"
        private val views = mutableListOf<WeakReference<WebView>>()

        /** The live WebViews whose last script started the VAST video. */
        fun startedVideoPages(): List<WebView> = synchronized(views) {
            views.mapNotNull { it.get() }.filter {
                // Only a page's most recent script counts, so a later script on the same page
                // drops it from this list.
                Shadow.extract<ShadowWebView>(it).lastEvaluatedJavascript?.contains("__cloudxVast.start()") == true
            }
        }

        /** Posts one player event, as the page's `CloudXVASTBridge.postMessage(json)`. */
        fun post(page: WebView, json: String): Boolean =
            WebViewCompat.dispatchWebMessage(page, "CloudXVASTBridge", json, ORIGIN, true)

        /**
         * Plays a [seconds]-long video on [page] from start to end: duration, playing, one time
         * update a second, ended. [step] runs after each event (e.g. to idle the main looper).
         */
        fun play(page: WebView, seconds: Int, step: () -> Unit = {}) {
            // For seconds = 15: durationchange, playing, fifteen timeupdates at positions 1 to 15,
            // then ended, making 18 messages in all.
            val events = listOf("""{"event":"durationchange","duration":$seconds}""", """{"event":"playing"}""") +
                (1..seconds).map { """{"event":"timeupdate","position":$it,"duration":$seconds}""" } +
                """{"event":"ended"}"""
            for (event in events) {
                post(page, event)
                // Stepping after every post lets each message be handled before the next one
                // arrives.
                step()
            }
        }
    }
}
