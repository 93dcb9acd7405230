/*
 * Drives the CloudX SDK from a Robolectric activity the way a host app would, and prints what
 * reached a local AdServer. Each job starts the server, points the SDK's init at its config URL
 * through CXDebugConfig, and stops it in a finally block. privacy writes IAB strings into default
 * SharedPreferences and calls the consent and key-value setters before initialize. It then starts
 * the Nefta session, loads an interstitial and prints the matching sections of the last bid
 * request. arbiter and revenue initialize first, make one call each, then wait on a callback or on
 * the server's received log before printing.
 */
package example

import adserver.AdServer
import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterPrecision
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.CloudXRevenuePlatform
import io.cloudx.sdk.CloudXRevenuePrecision
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import java.io.File
import org.json.JSONObject
import org.robolectric.Robolectric

/**
 * Privacy, key-values, the arbiter and revenue reporting: the host app's calls to `CloudX`, and
 * what each one put on the wire to the ad server.
 */
object PrivacyJobs {

    private fun startServer(): AdServer {
        val server = AdServer(File(arg("settings", AdServer.DEFAULT_SETTINGS))).start()
        // The SDK's init goes to this server's config URL; every job calls startServer before
        // initialize so the setting is in place first.
        CXDebugConfig.initServer = CXInitServer.Custom(server.configUrl)
        say("ad server at ${server.baseUrl}")
        return server
    }

    private fun initialize(host: Activity) {
        // Set from the success callback and polled by waitFor; the failure callback calls error(),
        // which throws IllegalStateException with the SDK's message.
        var initialized = false
        CloudX.initialize(host, CloudXInitializationConfiguration.builder(arg("appKey", "example-app-key")).build(), object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXSdkConfiguration) { say("onInitialized"); initialized = true }
            override fun onInitializationFailed(error: CloudXError) = error("onInitializationFailed: ${error.formattedMessage}")
        })
        waitFor("initialize") { initialized }
    }

    /**
     * privacy: the CMP's IAB strings (-Dtcf, -DgdprApplies, -Dgpp, -DgppSid, -Dusp), the consent
     * setters, hashed user id and key-values; then an interstitial load (-Dunit) and the privacy,
     * user, key-value and Nefta fields of the bid request it sent.
     */
    fun privacy() {
        val server = startServer()
        try {
            // setup() runs the activity through create, start and resume so it can serve as the
            // host for initialize and ad creation.
            val host = Robolectric.buildActivity(Activity::class.java).setup().get()
            // The CMP's part: it writes the IAB strings into the app's default SharedPreferences.
            val iab = host.getSharedPreferences("${host.packageName}_preferences", Activity.MODE_PRIVATE).edit()
            // Each optional IAB key is written only when its argument is non-empty, so an absent
            // argument leaves the key out entirely; gdprApplies is stored as an Int, and a
            // non-numeric value makes toInt throw NumberFormatException.
            arg("gdprApplies", "").takeIf { it.isNotEmpty() }?.let { iab.putInt("IABTCF_gdprApplies", it.toInt()) }
            arg("tcf", "").takeIf { it.isNotEmpty() }?.let { iab.putString("IABTCF_TCString", it) }
            arg("gpp", "").takeIf { it.isNotEmpty() }?.let { iab.putString("IABGPP_HDR_GppString", it) }
            arg("gppSid", "").takeIf { it.isNotEmpty() }?.let { iab.putString("IABGPP_GppSID", it) }
            // The US privacy string is written on every run, and commit() applies all the queued
            // edits synchronously, so they are in place before the setters and initialize below
            // run.
            iab.putString("IABUSPrivacy_String", arg("usp", "1YYN")).commit()

            // Set ahead of initialize; the bid request fields printed at the end show where each
            // of these values landed.
            CloudX.setHasUserConsent(true)
            CloudX.setDoNotSell(true)
            CloudX.setHashedUserId(arg("hashedUserId", "5e884898da28047151d0e56f8dc6292773603d0d6aabbdd62a11ef721d1542d8"))
            CloudX.setUserKeyValue("level", arg("level", "12"))
            CloudX.setAppKeyValue("build", arg("build", "beta"))
            say("setHasUserConsent(true), setDoNotSell(true), setHashedUserId, setUserKeyValue(level), setAppKeyValue(build)")
            initialize(host)
            // The process comes to the foreground, which starts the Nefta session. Under
            // Robolectric no androidx.startup provider attaches ProcessLifecycleOwner to the
            // activities (an app's merged manifest declares it), so its lifecycle gets ON_START here.
            (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_START)
            // The session counts as started once the service state holds a non-blank nuid; the ?.
            // chain and orEmpty keep the check false, instead of throwing, while sdkContext or the
            // service is still null.
            waitFor("Nefta session") { CXSdk.instance.sdkContext?.neftaService?.state?.nuid.orEmpty().isNotBlank() }
            // last() throws NoSuchElementException if the server logged no Nefta init request.
            say("Nefta init request: ${server.received(AdServer.NEFTA_INIT).last().body}")

            val unit = arg("unit", "interstitial")
            // Written by whichever load callback fires first; the wait ends on either, so a load
            // failure is printed instead of running into the timeout.
            var outcome: String? = null
            val ad = CloudX.createInterstitial(host, unit)
            ad.listener = object : CloudXInterstitialListener {
                override fun onAdLoaded(cloudXAd: CloudXAd) { outcome = "onAdLoaded(${cloudXAd.networkName})" }
                override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { outcome = "onAdLoadFailed(${cloudXError.formattedMessage})" }
                override fun onAdDisplayed(cloudXAd: CloudXAd) = Unit
                override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) = Unit
                override fun onAdHidden(cloudXAd: CloudXAd) = Unit
                override fun onAdClicked(cloudXAd: CloudXAd) = Unit
            }
            ad.load()
            waitFor("load of $unit") { outcome != null }
            say(outcome!!)

            // checkNotNull turns a missing bid request into an IllegalStateException with a
            // readable message.
            val request = checkNotNull(server.lastBidRequest) { "no bid request reached the ad server" }
            say("bid request privacy: ${request.optJSONObject("privacy")}")
            // A missing session becomes an empty JSONObject, so the user and appKeyValues lines
            // print null instead of throwing; the load lookup uses ?. for the same reason.
            val session = request.optJSONObject("session") ?: JSONObject()
            say("bid request user: ${session.optJSONObject("user")}")
            say("bid request appKeyValues: ${session.optJSONObject("appKeyValues")}")
            say("bid request nefta: ${request.optJSONObject("load")?.optJSONObject("nefta")}")
            // The ad is destroyed before finally stops the server.
            ad.destroy()
        } finally {
            // Runs whether the job finished or a wait or check threw, so the server is stopped in
            // every outcome.
            server.stop()
        }
    }

    /** arbiter: bids from several platforms (-Dbids=N keeps the first N) to CloudX.arbiter, and the winner. */
    fun arbiter() {
        val server = startServer()
        try {
            val host = Robolectric.buildActivity(Activity::class.java).setup().get()
            initialize(host)
            // Four bids from different platform factories; take(n) keeps the first n. With bids=2
            // only the levelPlay and pubmatic bids are sent, a value above 4 keeps all four, and a
            // negative value throws IllegalArgumentException.
            val bids = listOf(
                CloudXArbiterBid.levelPlay(networkName = "ironSource", revenue = 0.004, precision = "BID"),
                CloudXArbiterBid.pubmatic(price = 3.1, partnerName = "pubmatic"),
                CloudXArbiterBid.custom("MyExchange", "exchange", 0.0025, CloudXArbiterPrecision.EXACT),
                CloudXArbiterBid.adMob(adUnitId = "ca-app-pub-0000000000000000/0000000000", manualRevenuePerImpressionUSD = 0.002),
            ).take(arg("bids", "4").toInt())
            bids.forEach { say("bid ${it.platformName} id=${it.id}") }
            var result: String? = null
            // The result arrives only through this callback; result stays null until then, and
            // waitFor polls it.
            CloudX.arbiter(CloudXArbiterConfiguration.builder(bids).build()) { r ->
                result = "winner platform=${r.platformName} bidId=${r.bidId} extras=${r.extras}"
            }
            waitFor("arbiter result") { result != null }
            say(result!!)
            // lastOrNull prints null when the arbiter sent no request to the server.
            say("arbiter requests received: ${server.received(AdServer.ARBITER).size}, the last: ${server.received(AdServer.ARBITER).lastOrNull()?.body}")
        } finally {
            server.stop()
        }
    }

    /** revenue: CloudX.reportRevenueData (-Drevenue, -Dplatform) and the event the ad-revenue endpoint received. */
    fun revenue() {
        val server = startServer()
        try {
            val host = Robolectric.buildActivity(Activity::class.java).setup().get()
            initialize(host)
            val data = CloudXRevenueData.builder(CloudXRevenuePlatform.custom(arg("platform", "AdMob")), arg("revenue", "0.0025").toDouble(), "interstitial")
                .adUnitId(arg("unit", "ca-app-pub-0000000000000000/0000000000"))
                .currencyCode("USD")
                .precision(CloudXRevenuePrecision.EXACT)
                .networkName("admob")
                .build()
            // Prints only the call's return value; whether the event was sent is checked through
            // the server's log below.
            say("reportRevenueData -> ${CloudX.reportRevenueData(data)}")
            // The path is built from the config key sdkAdRevenueEndpointURL, and the wait polls
            // received(path) until at least one event is logged there.
            val path = AdServer.eventPath("sdkAdRevenueEndpointURL")
            waitFor("ad-revenue event") { server.received(path).isNotEmpty() }
            say("ad-revenue endpoint received: ${server.received(path).last().body}")
        } finally {
            server.stop()
        }
    }
}
