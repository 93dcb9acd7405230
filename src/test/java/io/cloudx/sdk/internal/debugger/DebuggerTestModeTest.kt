package io.cloudx.sdk.internal.debugger

import adserver.AdServer
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import example.waitFor
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.debugger.ui.DebuggerActivity
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Test mode asked for on the debugger's first screen reaches the ad server with the next
 * CloudX.initialize, once. A class of its own: the test-mode store is a process-wide singleton
 * that keeps the first Application it saw, and each test class runs in a fresh JVM.
 */
@RunWith(RobolectricTestRunner::class)
class DebuggerTestModeTest {

    /**
     * Started when the instance is built, and stopped in tearDown.
     */
    private val server = AdServer().start()

    @After
    fun tearDown() {
        CXDebugConfig.deinitialize()
        server.stop()
    }

    private fun initialize(host: Activity) {
        var done = false
        CloudX.initialize(host, CloudXInitializationConfiguration.builder("example-app-key").build(), object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXSdkConfiguration) { done = true }
            // Any failure throws from inside the callback.
            override fun onInitializationFailed(error: CloudXError) = error("init failed: ${error.formattedMessage}")
        })
        waitFor("initialize", 60_000) { done }
    }

    /**
     * Depth-first, in child order.
     */
    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The forceTestMode field of each init/config request the ad server received, in order. */
    private fun forceTestModeSent(): List<Boolean?> = server.received(AdServer.CONFIG).map {
        // null when the field is absent, which keeps "not sent" apart from false.
        JSONObject(it.body).let { body -> if (body.has("forceTestMode")) body.getBoolean("forceTestMode") else null }
    }

    @Test
    fun testModeRequestedInTheDebuggerIsSentWithTheNextInitOnly() {
        CXDebugConfig.initServer = CXInitServer.Custom(server.configUrl)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        initialize(host)
        // The first session sends no forceTestMode field at all.
        assertEquals(listOf<Boolean?>(null), forceTestModeSent())

        assertTrue(CloudX.showMediationDebugger(host))
        val screen = Robolectric.buildActivity(DebuggerActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val content: View = screen.findViewById(android.R.id.content)!!
        val row = { textViews(content).firstOrNull { it.text.toString() == "Test Mode Enabled" } }
        waitFor("the test-mode row") { row() != null }
        var tappable: View = row()!!
        // The label may not hold the listener itself, so the walk climbs to the nearest ancestor
        // that does.
        while (!tappable.hasOnClickListeners()) tappable = tappable.parent as View
        tappable.performClick()
        // The label change shows the request was stored before the restart below.
        waitFor("the request to show") { textViews(content).any { it.text.toString() == "true (requested)" } }

        // The app restarts: a new session takes the request and asks the server for test mode.
        CXDebugConfig.deinitialize()
        initialize(host)
        // One new request, carrying true.
        assertEquals(listOf(null, true), forceTestModeSent())

        // The request was one-shot: a later session does not ask again.
        CXDebugConfig.deinitialize()
        initialize(host)
        // drop(2) skips the first two sessions; none of the later ones sends the field.
        assertTrue(forceTestModeSent().drop(2).all { it == null })
    }
}
