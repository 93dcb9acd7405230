/*
 * Maps each mediator to the lowercase key used in config requests. With no else branch, adding a
 * mediator breaks compilation until a key is added here.
 */
@file:JvmName("AdMediatorKt")

package io.cloudx.sdk.internal

/**
 * Converts an [AdMediator] entry to its config request string representation.
 */
internal fun AdMediator.toConfigRequestString() = when (this) {
    AdMediator.AppLovin -> "applovin"
    AdMediator.LevelPlay -> "levelplay"
    AdMediator.AdMob -> "admob"
    // This key is an abbreviation, not the lowercased display name.
    AdMediator.GoogleAdManager -> "gam"
    AdMediator.TopOn -> "topon"
    AdMediator.HyperBid -> "hyperbid"
    AdMediator.FairBid -> "fairbid"
    AdMediator.Appodeal -> "appodeal"
    AdMediator.TradPlus -> "tradplus"
    AdMediator.Yandex -> "yandex"
    AdMediator.PubMatic -> "pubmatic"
}
