package io.cloudx.sdk.internal.tracker.crash

import adserver.AdServer
import android.app.Activity
import example.waitFor
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.internal.BidTestHost
import io.cloudx.sdk.internal.CXSdk
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Crash reporting: an uncaught crash from the SDK's own code is cached by the handler that
 * initialization installs and sent to the crash endpoint on the next start; other crashes are not.
 */
@RunWith(RobolectricTestRunner::class)
class CrashReportingTest {

    private val server get() = BidTestHost.server()
    private lateinit var host: Activity
    private val crashPath = AdServer.eventPath("sdkCrashEndpointURL")
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    @Before
    fun setUp() {
        // Initialization replaces the default handler. Keeping the previous one lets tearDown
        // restore it, so later tests do not run under the SDK's handler.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        CXSdk.instance.deinitialize()
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
    }

    private fun initialize() = BidTestHost.initialize(host)

    private fun crash(message: String, frameClass: String): Throwable = IllegalStateException(message).apply {
        // The single frame's class is all the handler sees of where the crash came from.
        stackTrace = arrayOf(StackTraceElement(frameClass, "run", "Source.kt", 1))
    }

    @Test
    fun sdkCrashIsCachedAndSentOnTheNextStart() {
        initialize()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        assertTrue(handler is SdkCrashHandler)

        // The handler is called directly rather than by throwing, so no test thread actually dies.
        handler!!.uncaughtException(Thread.currentThread(), crash("sdk bug", "io.cloudx.sdk.internal.ads.CXAdLoader"))
        // A crash outside the SDK's packages is not cached (it would replace the SDK's one).
        handler.uncaughtException(Thread.currentThread(), crash("app bug", "com.example.game.Level"))
        // The server is shared through BidTestHost, so reports from earlier runs are counted first
        // and left out of the check.
        val before = server.received(crashPath).size

        // The next start sends the cached crash: only the SDK's one.
        CXSdk.instance.deinitialize()
        initialize()
        waitFor("crash report") { server.received(crashPath).size > before }
        val sent = server.received(crashPath).drop(before)
        // One report proves the app's crash was neither sent nor left to replace the SDK's cached
        // one.
        assertEquals(1, sent.size)
        val body = JSONObject(sent.single().body)
        assertEquals("sdk bug", body.getString("message"))
        assertTrue(body.getString("stackTrace").contains("io.cloudx.sdk.internal.ads.CXAdLoader"))
    }
}
