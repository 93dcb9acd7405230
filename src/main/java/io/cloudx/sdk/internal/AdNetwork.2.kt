package io.cloudx.sdk.internal

/** A bidding network, by the name its adapter and the server use; [Unknown] keeps a name no entry matches. */
sealed class AdNetwork(val networkName: String) {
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
     * A data class, so two Unknowns with the same name are equal. The objects above compare by
     * identity.
     */
    data class Unknown(val name: String) : AdNetwork(name)

    /**
     * Returns networkName, so templates and logs show the server's name, e.g. "Unity Ads".
     */
    override fun toString(): String = networkName

    companion object {
        /** Every known network (not [Unknown]). */
        val entries: List<AdNetwork> by lazy {
            // Keep this in step with the objects above. Unknown is left out because it has no
            // fixed name.
            listOf(
                AppLovin, AppLovinWaterfall, BidMachine, Bigo, Chartboost, CloudX, DigitalTurbine,
                GoogleAdManager, GoogleWaterfall, InMobi, LoopMe, Magnite, Meta, Mintegral, MobileFuse,
                Moloco, Pangle, PubMatic, PubMaticSDK, TaurusX, UnityAds, Verve, Vungle, Yandex,
            )
        }
    }
}
