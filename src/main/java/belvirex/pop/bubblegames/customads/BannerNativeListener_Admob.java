package belvirex.pop.bubblegames.customads;

import com.google.android.gms.ads.AdError;

/**
 * What the game hears from its native banner (BannerNative_Admob and NativeBannerAndNormalBanner_Admob):
 * load outcomes, impression, click, open and close, and paid events.
 */
public interface BannerNativeListener_Admob {
    void onAdClicked();

    void onAdClosed();

    void onAdFailedToLoad(AdError adError);

    void onAdImpression();

    void onAdLoaded();

    void onAdOpened();

    /**
     * The amount is in micros of the currency: 1.25 units arrive as valueMicros 1250000, with the
     * currency code alongside.
     */
    void onPaidEvent(int valuePrecisionType, long valueMicros, String currencyCode);
}
