/*
 * Maps ad bidding networks between the forms other code needs: a sealed AdNetwork set of singleton
 * entries plus an Unknown case, a parser from the server's network strings, and three mappings out
 * of it (the network SDK's package prefix, the adapter package prefix and the bid-request string).
 * Each outward mapping is an exhaustive when over the sealed class, so a new subclass fails to
 * compile until every mapping handles it. The hand-written entries list and the parser's string
 * table get no such check.
 */
package io.cloudx.sdk.internal

/**
 * Several pairs of entries share one SDK prefix, so a prefix does not lead back to a single entry;
 * Unknown has no SDK and yields null.
 */
internal fun AdNetwork.sdkPackagePrefix() = when (this) {
    AdNetwork.AppLovin,
    AdNetwork.AppLovinWaterfall -> "com.applovin"

    AdNetwork.BidMachine -> "io.bidmachine"
    AdNetwork.Bigo -> "sg.bigo.ads"
    AdNetwork.Chartboost -> "com.chartboost.sdk"
    AdNetwork.CloudX -> "io.cloudx"
    AdNetwork.Pangle -> "com.bytedance.sdk.openadsdk"
    AdNetwork.DigitalTurbine -> "com.fyber.inneractive.sdk"
    AdNetwork.GoogleAdManager,
    AdNetwork.GoogleWaterfall -> "com.google.android.gms.ads"

    AdNetwork.InMobi -> "com.inmobi"
    AdNetwork.Meta -> "com.facebook.ads"
    AdNetwork.Magnite -> "com.magnite.sdk"
    AdNetwork.LoopMe -> "com.loopme"
    AdNetwork.Mintegral -> "com.mbridge.msdk"
    AdNetwork.MobileFuse -> "com.mobilefuse.sdk"
    AdNetwork.Moloco -> "com.moloco.sdk"
    AdNetwork.Vungle -> "com.vungle.ads"
    AdNetwork.Yandex -> "com.yandex.mobile.ads"
    AdNetwork.PubMatic,
    AdNetwork.PubMaticSDK -> "com.pubmatic.sdk"

    AdNetwork.TaurusX -> "com.taurusx.tax"
    AdNetwork.Verve -> "net.pubnative.lite.sdk"
    AdNetwork.UnityAds -> "com.unity3d.ads"
    is AdNetwork.Unknown -> null
}

/**
 * Converts the String value to an AdNetwork. A trailing "_native" suffix is ignored.
 */
internal fun String.toAdNetwork(): AdNetwork {
    // Matching is exact and case-sensitive, so names seen in two casings are listed twice.
    // removeSuffix strips one trailing suffix only: "cloudx_native" becomes "cloudx" and parses to
    // CloudX. Four forms land on CloudX: "cloudx", "cloudxdirect", "testbidder" and anything
    // starting with "cloudxdirect.".
    return when (this.removeSuffix("_native")) {
        "mobilefuse",
        "mobileFuse" -> AdNetwork.MobileFuse
        "cloudxdirect" -> AdNetwork.CloudX
        "googleAdManager" -> AdNetwork.GoogleAdManager
        "taurusx" -> AdNetwork.TaurusX
        "cloudx" -> AdNetwork.CloudX
        "digitalturbine" -> AdNetwork.DigitalTurbine
        "inmobi" -> AdNetwork.InMobi
        "loopMe",
        "loopme" -> AdNetwork.LoopMe
        "moloco" -> AdNetwork.Moloco
        "pangle" -> AdNetwork.Pangle
        "vungle" -> AdNetwork.Vungle
        "yandex" -> AdNetwork.Yandex
        "unityAds" -> AdNetwork.UnityAds
        "bigo" -> AdNetwork.Bigo
        "meta" -> AdNetwork.Meta
        "verve" -> AdNetwork.Verve
        "appLovinWaterfall" -> AdNetwork.AppLovinWaterfall
        "digitalTurbine" -> AdNetwork.DigitalTurbine
        "bidmachine" -> AdNetwork.BidMachine
        "pubmatic_sdk" -> AdNetwork.PubMaticSDK
        "magnite" -> AdNetwork.Magnite
        "googleWaterfall" -> AdNetwork.GoogleWaterfall
        "mintegral" -> AdNetwork.Mintegral
        "applovin" -> AdNetwork.AppLovin
        "pubMatic", "pubmatic" -> AdNetwork.PubMatic
        "chartboost" -> AdNetwork.Chartboost
        "bidMachine" -> AdNetwork.BidMachine
        "testbidder" -> AdNetwork.CloudX
        else -> {
            // This test reads the unstripped receiver, so "cloudxdirect.x_native" still matches
            // here.
            if (this.startsWith("cloudxdirect.")) {
                AdNetwork.CloudX
            } else {
                // The Unknown keeps the full input, suffix included: "foo_native" gives
                // Unknown(name = "foo_native"), not "foo".
                AdNetwork.Unknown(name = this)
            }
        }
    }
}

/**
 * Converts the AdNetwork to the corresponding adapter package prefix.
 */
internal fun AdNetwork.toAdapterPackagePrefix(): String? {
    // Names are lowercase package segments. CloudX has no adapter package here and, like Unknown,
    // yields null.
    val string = when (this) {
        AdNetwork.AppLovin -> "applovin"
        AdNetwork.AppLovinWaterfall -> "applovinwaterfall"
        AdNetwork.BidMachine -> "bidmachine"
        AdNetwork.Bigo -> "bigo"
        AdNetwork.Chartboost -> "chartboost"
        AdNetwork.CloudX -> null
        AdNetwork.DigitalTurbine -> "digitalturbine"
        // This entry and the next resolve to the same adapter name, so they share one adapter
        // package.
        AdNetwork.GoogleAdManager -> "googlewaterfall"
        AdNetwork.GoogleWaterfall -> "googlewaterfall"
        AdNetwork.InMobi -> "inmobi"
        AdNetwork.LoopMe -> "loopme"
        AdNetwork.Meta -> "meta"
        AdNetwork.Mintegral -> "mintegral"
        AdNetwork.MobileFuse -> "mobilefuse"
        AdNetwork.Moloco -> "moloco"
        AdNetwork.Pangle -> "pangle"
        AdNetwork.PubMatic -> "pubmatic"
        AdNetwork.PubMaticSDK -> "pubmatic_sdk"
        AdNetwork.TaurusX -> "taurusx"
        AdNetwork.Verve -> "verve"
        AdNetwork.Vungle -> "vungle"
        AdNetwork.Yandex -> "yandex"
        AdNetwork.Magnite -> "magnite"
        AdNetwork.UnityAds -> "unityads"
        is AdNetwork.Unknown -> null
    }

    // The trailing dot makes the result end on a whole package segment: a name n gives
    // "io.cloudx.adapter.n.", so a startsWith test with it does not also match a package such as
    // "io.cloudx.adapter.n_sdk".
    return string?.let { "io.cloudx.adapter.$it." }
}

/**
 * Converts the AdNetwork to the value that must be added when performing a bid request
 */
fun AdNetwork.toBidRequestString(): String {
    // Each string here is one that toAdNetwork maps back to the same entry, so every member of
    // entries survives a round trip. An Unknown sends its stored name as is, and that name parses
    // back to Unknown only when it matches no case in the parser's table.
    return when (this) {
        AdNetwork.AppLovin -> "applovin"
        AdNetwork.AppLovinWaterfall -> "appLovinWaterfall"
        AdNetwork.BidMachine -> "bidmachine"
        AdNetwork.Bigo -> "bigo"
        AdNetwork.Chartboost -> "chartboost"
        AdNetwork.CloudX -> "cloudx"
        AdNetwork.DigitalTurbine -> "digitalTurbine"
        AdNetwork.GoogleAdManager -> "googleAdManager"
        AdNetwork.GoogleWaterfall -> "googleWaterfall"
        AdNetwork.InMobi -> "inmobi"
        AdNetwork.LoopMe -> "loopme"
        AdNetwork.Magnite -> "magnite"
        AdNetwork.Meta -> "meta"
        AdNetwork.Mintegral -> "mintegral"
        AdNetwork.MobileFuse -> "mobilefuse"
        AdNetwork.Moloco -> "moloco"
        AdNetwork.Pangle -> "pangle"
        AdNetwork.PubMatic -> "pubmatic"
        AdNetwork.PubMaticSDK -> "pubmatic_sdk"
        AdNetwork.TaurusX -> "taurusx"
        AdNetwork.UnityAds -> "unityAds"
        AdNetwork.Verve -> "verve"
        AdNetwork.Vungle -> "vungle"
        AdNetwork.Yandex -> "yandex"
        is AdNetwork.Unknown -> name
    }
}

/** A bidding network, by the name its adapter and the server use; [Unknown] keeps a name no entry matches. */
sealed class AdNetwork(val networkName: String) {
    /**
     * Each known network is a singleton, so equality and identity agree. networkName is display
     * text, not the string the parser or bid requests use.
     */
    object AppLovin : AdNetwork("AppLovin")
    object AppLovinWaterfall : AdNetwork("AppLovin Waterfall")
    object BidMachine : AdNetwork("BidMachine")
    object Bigo : AdNetwork("Bigo")
    object Chartboost : AdNetwork("Chartboost")
    object CloudX : AdNetwork("CloudX")
    object DigitalTurbine : AdNetwork("DigitalTurbine")
    object GoogleAdManager : AdNetwork("Google Ad Manager")
    object GoogleWaterfall : AdNetwork("Google Waterfall")
    object InMobi : AdNetwork("InMobi")
    object LoopMe : AdNetwork("LoopMe")
    object Magnite : AdNetwork("Magnite")
    object Meta : AdNetwork("Meta")
    object Mintegral : AdNetwork("Mintegral")
    object MobileFuse : AdNetwork("MobileFuse")
    object Moloco : AdNetwork("Moloco")
    object Pangle : AdNetwork("Pangle")
    object PubMatic : AdNetwork("PubMatic")
    object PubMaticSDK : AdNetwork("PubMatic SDK")
    object TaurusX : AdNetwork("TaurusX")
    object UnityAds : AdNetwork("Unity Ads")
    object Verve : AdNetwork("Verve")
    object Vungle : AdNetwork("Vungle")
    object Yandex : AdNetwork("Yandex")

    /**
     * As a data class, two Unknowns with the same name are equal; the name also becomes
     * networkName.
     */
    data class Unknown(val name: String) : AdNetwork(name)

    /**
     * Logs and string templates therefore show the display name rather than the object's class
     * name.
     */
    override fun toString(): String = networkName

    companion object {
        /** Every known network (not [Unknown]). */
        val entries: List<AdNetwork> by lazy {
            // Nothing checks this list against the subclasses, so a new object must be added here
            // by hand; lazy builds the list on first access.
            listOf(
                AppLovin, AppLovinWaterfall, BidMachine, Bigo, Chartboost, CloudX, DigitalTurbine,
                GoogleAdManager, GoogleWaterfall, InMobi, LoopMe, Magnite, Meta, Mintegral, MobileFuse,
                Moloco, Pangle, PubMatic, PubMaticSDK, TaurusX, UnityAds, Verve, Vungle, Yandex,
            )
        }
    }
}
