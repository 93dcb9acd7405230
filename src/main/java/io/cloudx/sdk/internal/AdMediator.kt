/*
 * Defines the fixed set of ad mediators as singleton objects, each carrying a display name. The
 * companion gathers them into one list so callers can iterate every mediator.
 */
package io.cloudx.sdk.internal

/**
 * Ad mediators.
 *
 * This is a closed set. All entries are listed in the companion's [Companion.entries].
 */
internal sealed class AdMediator private constructor(val mediatorName: String) {
    data object AppLovin : AdMediator(mediatorName = "AppLovin")
    data object LevelPlay : AdMediator(mediatorName = "LevelPlay")
    data object AdMob : AdMediator(mediatorName = "AdMob")
    /**
     * This display name contains spaces, unlike the short config key from toConfigRequestString.
     */
    data object GoogleAdManager : AdMediator(mediatorName = "Google Ad Manager")
    data object TopOn : AdMediator(mediatorName = "TopOn")
    data object HyperBid : AdMediator(mediatorName = "HyperBid")
    data object FairBid : AdMediator(mediatorName = "FairBid")
    data object Appodeal : AdMediator(mediatorName = "Appodeal")
    data object TradPlus : AdMediator(mediatorName = "TradPlus")
    data object Yandex : AdMediator(mediatorName = "Yandex")
    data object PubMatic : AdMediator(mediatorName = "PubMatic")

    companion object {
        /**
         * The list is written out by hand, so a new mediator object must also be added here or it
         * will be missing from entries. The lazy delegate builds the list once, on first access.
         */
        val entries: List<AdMediator> by lazy {
            listOf(
                AppLovin,
                LevelPlay,
                AdMob,
                GoogleAdManager,
                TopOn,
                HyperBid,
                FairBid,
                Appodeal,
                TradPlus,
                Yandex,
                PubMatic,
            )
        }
    }
}
