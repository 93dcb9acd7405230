package belvirex.pop.bubblegames.customads;

import com.google.android.gms.ads.AdError;

/**
 * What the game hears from its full-screen AdMob wrappers (Interstitial_Admob, Rewardad_Admob and
 * the native full-screen ones): load, show and close outcomes, the reward and paid events.
 */
public interface InterstitialListener_Admob {
    void onAdLoaded();

    void onAdFailedToLoad(AdError adError);

    void onAdOpened();

    void onAdFailedToShow(AdError adError);

    void onAdClosed();

    void onUserEarnedReward();

    /**
     * The amount is in micros: 2.5 units of the currency arrive as 2500000.
     */
    void onPaidEvent(int valuePrecisionType, long valueMicros, String currencyCode);
}
