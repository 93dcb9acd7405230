/*
 * A job that checks CloudX initialization against a local AdServer. It starts the server and
 * trusts it in this JVM, then points the SDK's init request at the server's config URL before
 * calling initialize. It waits up to 60 seconds for either callback. Last it prints isInitialized
 * and how many config requests the server received. The server is stopped in finally even if a
 * step throws.
 */
package example

import adserver.AdServer
import android.app.Activity
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import java.io.File
import org.robolectric.Robolectric

/** The library starts against the ad-server stand-in. */
object InitJobs {

    /** initialize: CloudX.initialize with -DappKey; prints the ad units served, or the error (401 for an unknown key). */
    fun initialize() {
        val server = AdServer(File(arg("settings", AdServer.DEFAULT_SETTINGS))).start()
        try {
            server.trustInThisJvm()
            CXDebugConfig.initServer = CXInitServer.Custom(server.configUrl)
            say("ad server at ${server.baseUrl}")
            val host = Robolectric.buildActivity(Activity::class.java).setup().get()
            val appKey = arg("appKey", "example-app-key")
            var done = false
            say("CloudX.initialize(appKey=$appKey), SDK ${CloudX.getVersion()}")
            CloudX.initialize(host, CloudXInitializationConfiguration.builder(appKey).build(), object : CloudXInitializationListener {
                override fun onInitialized(configuration: CloudXSdkConfiguration) {
                    // The keys are sorted so the printed list is in the same order on every run.
                    say("onInitialized: ad units ${configuration.adUnitConfigurations.keys.sorted()}")
                    done = true
                }

                override fun onInitializationFailed(error: CloudXError) {
                    say("onInitializationFailed: ${error.formattedMessage}")
                    // Both callbacks set done, so the wait ends on failure as well as on success.
                    done = true
                }
            })
            waitFor("initialize", 60_000) { done }
            say("isInitialized: ${CloudX.isInitialized()}")
            // Counts the requests the server recorded on its config path during this run.
            say("config requests: ${server.received(AdServer.CONFIG).size}")
        } finally {
            server.stop()
        }
    }
}
