/*
 * Tests the mediation debugger as a host app reaches it. Each test starts a new AdServer with
 * default settings, points CloudX's init server at it and builds a host Activity; tearDown resets
 * the debug config and stops the server. One test opens the debugger through
 * showMediationDebugger, builds the DebuggerActivity from the captured intent and reads the texts
 * on its screen. The other takes a debugger snapshot directly and checks the text report made from
 * it with a timestamp of 0.
 */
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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The debugger as a host app reaches it: CloudX.showMediationDebugger after initialize. */
@RunWith(RobolectricTestRunner::class)
class MediationDebuggerTest {

    private lateinit var server: AdServer
    private lateinit var host: Activity

    @Before
    fun setUp() {
        // A new server for each test, so no request log or state carries over between tests.
        server = AdServer().start()
        CXDebugConfig.initServer = CXInitServer.Custom(server.configUrl)
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        CXDebugConfig.deinitialize()
        server.stop()
    }

    private fun initialize() {
        var done = false
        CloudX.initialize(host, CloudXInitializationConfiguration.builder("example-app-key").build(), object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXSdkConfiguration) { done = true }
            // A failed init throws inside the callback, so the test stops there rather than
            // waiting until it times out.
            override fun onInitializationFailed(error: CloudXError) = error("init failed: ${error.formattedMessage}")
        })
        waitFor("initialize") { done }
    }

    /**
     * Depth first in child order, so a row's value comes right after its label in the list.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun opensAfterInitAndShowsTheSessionRows() {
        initialize()
        assertTrue(CloudX.showMediationDebugger(host))
        // Under Robolectric the start is recorded instead of run, so the test reads the intent and
        // builds the screen itself.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(DebuggerActivity::class.java.name, intent.component!!.className)

        val screen = Robolectric.buildActivity(DebuggerActivity::class.java, intent).setup().get()
        val content: View = screen.findViewById(android.R.id.content)!!
        // The rows fill in after the screen is created, so the test waits for the "SDK Version"
        // label to appear.
        waitFor("debugger rows") { "SDK Version" in texts(content) }
        val shown = texts(content)
        // The value is the text after the label, as texts() keeps screen order.
        assertEquals(CloudX.getVersion(), shown[shown.indexOf("SDK Version") + 1])
        assertTrue(shown.contains("Initialized"))
        // The count in the label must not be 0: the session has at least one ad unit.
        assertTrue(shown.any { it.startsWith("View Ad Units (") && it != "View Ad Units (0)" })
        assertEquals("CloudX Mediation Debugger", screen.title)
    }

    @Test
    fun reportListsTheSessionInFixedSections() {
        initialize()
        // snapshot is a suspend function, so runBlocking waits for it; the !! fails the test if
        // there is no snapshot.
        val snapshot = kotlinx.coroutines.runBlocking { MediationDebugger.snapshot(host) }!!
        // A time of 0 is the Unix epoch, which gives the "Generated" line that is checked next.
        val report = DebuggerReportFormatter.format(snapshot, 0L)
        val lines = report.lines()
        assertEquals("CloudX Mediation Debugger report", lines[0])
        assertEquals("Generated: 1970-01-01 00:00:00 UTC", lines[1])
        assertTrue(lines.contains("  SDK Version: ${CloudX.getVersion()}"))
        assertTrue(lines.contains("  Account: Example account (example-account)"))
        // Nothing was asked of the test-mode store, so the row shows the effective mode.
        assertTrue(lines.contains("  Test Mode Enabled: false"))
        assertTrue(lines.contains("AD UNITS (${snapshot.adUnits.size})"))
        assertTrue(lines.any { it.startsWith("  interstitial (interstitial): INTERSTITIAL") })
        // The indices must already be in ascending order; for example, 2, 9 and 20 pass, while 9,
        // 2 and 20 fail.
        val sections = listOf("APP INFO", "CLOUDX", "PRIVACY").map(lines::indexOf)
        assertEquals(sections.sorted(), sections)
    }
}
