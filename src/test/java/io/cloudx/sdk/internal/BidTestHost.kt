package io.cloudx.sdk.internal

import adserver.AdServer
import android.content.Context
import example.waitFor
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The host app's part for the privacy, arbiter, revenue, crash and Nefta tests. The SDK keeps a
 * served config per app key for the next start (as an app does across launches, and so across the
 * tests of one JVM), so each app key here has one ad server for the whole run.
 */
internal object BidTestHost {
    const val APP_KEY = "bid-tests-key"

    /**
     * One server per app key, kept for the whole run, so a config the SDK cached for a key still
     * matches its server.
     */
    private val servers = mutableMapOf<String, AdServer>()

    /** The ad server that serves [appKey] (the default settings, accepting only that key). */
    fun server(appKey: String = APP_KEY): AdServer = servers.getOrPut(appKey) {
        // The server accepts only this app key.
        val settings = JSONObject(File(AdServer.DEFAULT_SETTINGS).readText()).put("appKeys", JSONArray(listOf(appKey)))
        // The settings go to a temp file that is removed when the JVM exits.
        val file = File.createTempFile("adserver-$appKey", ".json").apply { deleteOnExit(); writeText(settings.toString()) }
        AdServer(file).start()
    }

    /** CloudX.initialize for [appKey] against its server; waits for the outcome on the main looper. */
    fun initialize(context: Context, appKey: String = APP_KEY) {
        // Set on every call, so the key's own server answers even when another key's server was
        // set last.
        CXDebugConfig.initServer = CXInitServer.Custom(server(appKey).configUrl)
        var done = false
        CloudX.initialize(context, CloudXInitializationConfiguration.builder(appKey).build(), object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXSdkConfiguration) { done = true }
            // A failure throws inside the callback instead of setting done.
            override fun onInitializationFailed(error: CloudXError) = error("init failed: ${error.formattedMessage}")
        })
        waitFor("initialize", 20_000) { done }
    }
}
