/*
 * Shows a native banner and, when the first native load of a cycle fails, replaces it with a
 * Google Mobile Ads adaptive AdView banner. Every loadAd overload goes through loadAdInternal,
 * which posts to the UI thread, resets the per-cycle flags, removes any earlier fallback and
 * starts a new BannerNative_Admob wired to hybridNativeListener. A native first-load failure is
 * held in deferredNativeFailure while beginFallbackBannerPathOnUi builds the AdView inside an
 * overlay FrameLayout added to the window's decor view. The stored error reaches the user listener
 * only if the banner also fails, and then through emitWaterfallAllFailedOnce. Getters, show/hide,
 * pause/resume and alignment calls go to the native slot until switchedToBanner is set, and to the
 * fallback views after that.
 */
package belvirex.pop.bubblegames.customads;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * Native banner with an Admob banner fallback, on Google Mobile Ads only.
 */
public final class NativeBannerAndNormalBanner_Admob {

    /**
     * Log tag shared by every log line in this class, including those from the static helper.
     */
    private static final String TAG = "NativeBannerAndNormalBanner_Admob";
    /**
     * Default native refresh interval in seconds, used by the loadAd overloads that take no
     * refreshSec; it is passed unchanged to the native slot.
     */
    public static final int NATIVE_REFRESH_SEC = 60;

    /**
     * Domain and code of the synthetic AdError that emitWaterfallAllFailedOnce builds when both
     * stages have failed, so the user listener sees code 902 instead of an SDK code.
     */
    private static final String DOMAIN_WATERFALL = "belvirex.pop.bubblegames.customads";
    private static final int ERROR_CODE_WATERFALL_ALL_FAILED = 902;

    /**
     * Used to post work to the UI thread, create views, read display metrics and reach the decor
     * view; held for the whole life of this object.
     */
    private final Activity activity;
    /**
     * Target of every forwarded event; each forward checks for null, so a null listener drops all
     * events.
     */
    @Nullable
    private final BannerNativeListener_Admob userListener;

    /**
     * Set by destroy and never cleared, so the object cannot be reused after destroy; load
     * callbacks check it and forward nothing afterwards.
     */
    private boolean destroyed;
    /**
     * Recorded synchronously by hide/show so that a fallback banner built later starts GONE if
     * hide() arrived first; each new load cycle resets it to false.
     */
    private boolean bannerHiddenByUser;
    private boolean bannerUiVisible;
    /**
     * Chooses TOP or BOTTOM gravity for the overlay and the AdView, and which system bar edge
     * supplies padding; the default false pins the band to the bottom.
     */
    private boolean alignTop;

    /**
     * Unit ids of the latest load; an empty banner id means no fallback, and the native error is
     * forwarded directly.
     */
    private String nativeAdUnitId = "";
    private String bannerAdUnitId = "";

    /** FrameLayout anchored top or bottom that holds the fallback AdView. */
    @Nullable
    private FrameLayout fallbackOverlay;
    /**
     * Created for each fallback attempt and destroyed in tearDownFallbackUi; null while the native
     * path is active.
     */
    @Nullable
    private AdView fallbackAdView;
    /** True after native failed and we started the Java banner AdView path. */
    private boolean switchedToBanner;
    /**
     * Fallback started after native {@code onAdFailedToLoad}; do not call {@link BannerNativeListener_Admob#onAdFailedToLoad}
     * until the AdView listener reports the first outcome for the banner request in this cycle.
     */
    private boolean waitingFirstBannerOutcome;
    /** Last native ad load error on the hybrid listener; forwarded only if the fallback path also fails. */
    @Nullable
    private AdError deferredNativeFailure;
    /** True once the window insets listener has been installed on the overlay. */
    private boolean fallbackOverlayWindowInsetsInstalled;

    /**
     * True once the native slot has fired {@code onAdLoaded} during the current load cycle. Later native failures in
     * this cycle do not trigger the banner fallback.
     */
    private boolean hybridNativeHadSuccessfulLoad;

    /** Last fallback AdView band height in px for {@link #getLastBannerHeightPixels()} fallback. */
    private int lastFallbackBannerHeightPx;

    /**
     * Replaced on every load and destroyed when the fallback starts, so getters test
     * switchedToBanner before trusting it.
     */
    @Nullable
    private BannerNative_Admob nativeSlot;
    /**
     * Passes clicks, opens, closes, impressions and paid events straight through, and intercepts
     * load outcomes to decide whether to start the fallback.
     */
    private final BannerNativeListener_Admob hybridNativeListener = new BannerNativeListener_Admob() {

        @Override
        public void onAdClicked() {
            if (userListener != null) {
                userListener.onAdClicked();
            }
        }

        @Override
        public void onAdClosed() {
            if (userListener != null) {
                userListener.onAdClosed();
            }
        }

        @Override
        public void onAdFailedToLoad(@NonNull AdError adError) {
            // Callbacks can still arrive after destroy; the destroyed flag stops them from
            // starting a fallback on a torn-down object.
            if (destroyed) {
                return;
            }
            // After switching, the native slot has been destroyed, so a late failure from it must
            // not restart the fallback or reach the user.
            if (switchedToBanner) {
                return;
            }
            /*
             * Only the first native load of a cycle falls back to the AdView banner. Once native has loaded,
             * later failures are left to the native slot's own retries.
             */
            if (hybridNativeHadSuccessfulLoad) {
                Log.w(TAG, "[Native] load FAILED | phase=native_refresh_or_retry | unit=" + nativeAdUnitId
                        + " | code=" + adError.getCode()
                        + " | domain=" + adError.getDomain()
                        + " | msg=" + adError.getMessage()
                        + " | action=NO_FALLBACK (native already succeeded this round; slot handles retry)");
                return;
            }
            Log.w(TAG, "[Native] load FAILED | phase=native_first_load | unit=" + nativeAdUnitId
                    + " | code=" + adError.getCode()
                    + " | domain=" + adError.getDomain()
                    + " | msg=" + adError.getMessage()
                    + " | next=FALLBACK_BANNER_FIRST_LOAD");
            // The error is kept rather than forwarded; it is reported later, combined with the
            // banner outcome, or directly if no banner id is set. The fallback is posted because
            // it creates and attaches views.
            deferredNativeFailure = adError;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    beginFallbackBannerPathOnUi();
                }
            });
        }

        @Override
        public void onAdImpression() {
            if (userListener != null) {
                userListener.onAdImpression();
            }
        }

        @Override
        public void onAdLoaded() {
            // A native load that arrives after the switch is ignored, so the user never gets
            // loaded events from two sources in one cycle.
            if (destroyed || switchedToBanner) {
                return;
            }
            // Marks the cycle as successful so that later native failures only log. Clearing the
            // deferred error and the waiting flag keeps a stale native error from being reported
            // later.
            hybridNativeHadSuccessfulLoad = true;
            if (deferredNativeFailure != null) {
                deferredNativeFailure = null;
            }
            waitingFirstBannerOutcome = false;
            if (userListener != null) {
                userListener.onAdLoaded();
            }
        }

        @Override
        public void onAdOpened() {
            if (userListener != null) {
                userListener.onAdOpened();
            }
        }

        // Forwards the native slot's paid event unchanged; the banner path builds the same three
        // values from AdValue.
        @Override
        public void onPaidEvent(int valuePrecisionType, long valueMicros, final @NonNull String currencyCode) {
            if (userListener != null) {
                userListener.onPaidEvent(valuePrecisionType, valueMicros, currencyCode);
            }
        }
    };

    /**
     * Only stores references; no ad or view work happens until a loadAd call.
     */
    public NativeBannerAndNormalBanner_Admob(@NonNull Activity activity, @Nullable BannerNativeListener_Admob listener) {
        this.activity = activity;
        this.userListener = listener;
    }

    /**
     * Adds the overlay to the decor view once per cycle; if it is already attached, only its
     * gravity and inset padding are refreshed. When the activity is finishing or destroyed,
     * fallbackOverlay is left as it was, and the caller treats null as a failure.
     */
    private void attachFallbackOverlay() {
        if (!isActivityUsable()) {
            return;
        }
        if (fallbackOverlay != null && fallbackOverlay.getParent() != null) {
            updateFallbackOverlayGravity();
            installFallbackOverlayWindowInsetsIfNeeded();
            return;
        }
        FrameLayout overlay = new FrameLayout(activity);
        // Not clickable or focusable, so taps on the overlay's empty area are not consumed;
        // clipping is off so the AdView can draw into the padding area.
        overlay.setClickable(false);
        overlay.setFocusable(false);
        overlay.setClipChildren(false);
        overlay.setClipToPadding(false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Full width, wrap-content height, pinned to the top or bottom edge of the decor view.
        lp.gravity = alignTop ? Gravity.TOP : Gravity.BOTTOM;
        overlay.setLayoutParams(lp);
        fallbackOverlay = overlay;
        View decor = activity.getWindow().getDecorView();
        if (decor instanceof ViewGroup) {
            ((ViewGroup) decor).addView(overlay, lp);
        }
        installFallbackOverlayWindowInsetsIfNeeded();
    }

    /**
     * Native first load failed: start the Admob banner fallback.
     */
    private void beginFallbackBannerPathOnUi() {
        // Guards against a second native failure, or a failure after destroy, starting a second
        // AdView.
        if (destroyed || switchedToBanner) {
            return;
        }
        // With no banner id there is nothing to fall back to: the native slot is destroyed and the
        // stored native error is forwarded as is. switchedToBanner stays false, so getters return
        // their empty defaults until the next loadAd.
        if (bannerAdUnitId == null || bannerAdUnitId.isEmpty()) {
            Log.w(TAG, "native first load failed, empty banner id — no Java AdView fallback, forwarding native AdError");
            waitingFirstBannerOutcome = false;
            AdError fnf = deferredNativeFailure;
            deferredNativeFailure = null;
            if (nativeSlot != null) {
                nativeSlot.destroy();
                nativeSlot = null;
            }
            if (userListener != null && fnf != null) {
                userListener.onAdFailedToLoad(fnf);
            }
            return;
        }
        // Set before any setup, so later native callbacks are ignored and getters switch to the
        // banner path. The waiting flag makes the AdView's first failure report a combined error.
        switchedToBanner = true;
        waitingFirstBannerOutcome = true;
        if (nativeSlot != null) {
            nativeSlot.destroy();
            nativeSlot = null;
        }
        Log.i(TAG, "[Banner] start FALLBACK first load | phase=banner_first_load | unit="
                + bannerAdUnitId + " (native already failed, see prior [Native] log)");
        try {
            final DisplayMetricsCompat dm = readDisplayMetrics();
            // Converts screen width to dp for the adaptive size, truncating the fraction: for
            // example 1080 px at density 2.75 gives 392 dp. The value is clamped to at least 32
            // dp.
            int adWidthDp = (int) (dm.widthPixels / dm.density);
            adWidthDp = Math.max(adWidthDp, 32);
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidthDp);
            // Stores the band height plus the same extras the native slot adds, so reported
            // heights match the native layout; computeAdaptiveBannerHeightPx and
            // getLastBannerHeightPixels reuse it.
            lastFallbackBannerHeightPx = adSize.getHeightInPixels(activity)
                    + BannerNative_Admob.nativeBannerAdaptiveHeightExtrasPx(activity);

            fallbackAdView = new AdView(activity);
            fallbackAdView.setAdUnitId(bannerAdUnitId);
            fallbackAdView.setAdSize(adSize);
            // Converts AdValue into the precision/micros/currency form that the native slot's paid
            // events already use.
            fallbackAdView.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(@NonNull AdValue adValue) {
                    if (userListener != null) {
                        userListener.onPaidEvent(adValue.getPrecisionType(), adValue.getValueMicros(),
                                adValue.getCurrencyCode());
                    }
                }
            });
            fallbackAdView.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    if (userListener != null) {
                        userListener.onAdClicked();
                    }
                }

                @Override
                public void onAdClosed() {
                    if (userListener != null) {
                        userListener.onAdClosed();
                    }
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    if (destroyed) {
                        return;
                    }
                    // This is the first banner outcome of the cycle, so the stored native error
                    // and this banner error go out as one combined report.
                    if (waitingFirstBannerOutcome) {
                        Log.w(TAG, "[Banner] load FAILED | phase=banner_first_load | unit="
                                + bannerAdUnitId
                                + " | code=" + loadAdError.getCode()
                                + " | domain=" + loadAdError.getDomain()
                                + " | msg=" + loadAdError.getMessage()
                                + " | listener=COMBINED_WATERFALL_WITH_NATIVE");
                        logLoadAdErrorCause(loadAdError);
                        emitWaterfallAllFailedOnce(deferredNativeFailure, loadAdError, null);
                        return;
                    }
                    // Once the banner has loaded in this cycle, later failures from refreshes are
                    // only logged and are not forwarded.
                    if (fallbackBannerHasLoaded) {
                        Log.w(TAG, "[Banner] load FAILED | phase=banner_auto_refresh_or_sdk_refresh | unit="
                                + bannerAdUnitId
                                + " | code=" + loadAdError.getCode()
                                + " | domain=" + loadAdError.getDomain()
                                + " | msg=" + loadAdError.getMessage()
                                + " | listener=SUPPRESSED (banner had loaded successfully before)");
                        logLoadAdErrorCause(loadAdError);
                        return;
                    }
                    // Reached when the first outcome was already consumed without a load, for
                    // example a second failure after the combined error was emitted; the banner
                    // error is converted and forwarded directly.
                    Log.w(TAG, "[Banner] load FAILED | phase=banner_first_load_unexpected_state | unit="
                            + bannerAdUnitId
                            + " | code=" + loadAdError.getCode()
                            + " | domain=" + loadAdError.getDomain()
                            + " | msg=" + loadAdError.getMessage()
                            + " | listener=FALLTHROUGH_TO_USER");
                    logLoadAdErrorCause(loadAdError);
                    if (userListener != null) {
                        userListener.onAdFailedToLoad(new AdError(loadAdError.getCode(),
                                loadAdError.getMessage(), loadAdError.getDomain()));
                    }
                }

                @Override
                public void onAdImpression() {
                    if (userListener != null) {
                        userListener.onAdImpression();
                    }
                }

                @Override
                public void onAdLoaded() {
                    if (destroyed) {
                        return;
                    }
                    // The first banner success throws away the stored native error so it is never
                    // reported. fallbackBannerHasLoaded then makes later banner failures log-only.
                    if (waitingFirstBannerOutcome) {
                        waitingFirstBannerOutcome = false;
                        deferredNativeFailure = null;
                    }
                    fallbackBannerHasLoaded = true;
                    if (userListener != null) {
                        userListener.onAdLoaded();
                    }
                }

                @Override
                public void onAdOpened() {
                    if (userListener != null) {
                        userListener.onAdOpened();
                    }
                }
            });

            // A null overlay means the activity was unusable; the native error is reported
            // together with a reason string instead of a banner error.
            attachFallbackOverlay();
            if (fallbackOverlay == null) {
                emitWaterfallAllFailedOnce(deferredNativeFailure, null, "fallback overlay not attached");
                return;
            }
            // Removes any AdView left in a reused overlay before the new one is added.
            fallbackOverlay.removeAllViews();
            FrameLayout.LayoutParams bottomLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            bottomLp.gravity = alignTop ? Gravity.CENTER_HORIZONTAL | Gravity.TOP
                    : Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            fallbackOverlay.addView(fallbackAdView, bottomLp);
            // Respects a hide() call that came before the fallback existed.
            fallbackOverlay.setVisibility(bannerHiddenByUser ? View.GONE : View.VISIBLE);
            bannerUiVisible = !bannerHiddenByUser;

            // The result arrives through the AdListener set above, not through a return value.
            fallbackAdView.loadAd(new AdRequest.Builder().build());
        } catch (Throwable t) {
            Log.e(TAG, "beginFallbackBannerPathOnUi: " + t.getMessage());
            emitWaterfallAllFailedOnce(deferredNativeFailure, null, "banner setup: " + t.getMessage());
        }
    }

    /**
     * Reports the waterfall failure to the user listener once. When native and banner errors are both known, their
     * codes and messages are combined into one {@link AdError}; an {@code extra} string (e.g. from a banner setup
     * exception) is combined with the native error the same way.
     */
    private void emitWaterfallAllFailedOnce(
            @Nullable AdError native1,
            @Nullable LoadAdError banner1,
            @Nullable String extra) {
        // Clears the waiting flag first so later banner failures are not treated as first
        // outcomes. Branch order matters: a banner error takes priority and causes extra to be
        // ignored. If both arguments are null, nothing is emitted. Example message for both:
        // "[Native] code=3 msg=... | [Banner] code=2 msg=..." under code 902.
        waitingFirstBannerOutcome = false;
        if (userListener == null) {
            deferredNativeFailure = null;
            return;
        }
        if (banner1 != null && native1 != null) {
            Log.w(TAG, "[Waterfall] BOTH_FAILED | emitting single onAdFailedToLoad | native_unit="
                    + nativeAdUnitId + " | native_code=" + native1.getCode()
                    + " | banner_unit=" + bannerAdUnitId + " | banner_code=" + banner1.getCode());
            final String combinedMsg = "[Native] code=" + native1.getCode() + " msg=" + native1.getMessage()
                    + " | [Banner] code=" + banner1.getCode() + " msg=" + banner1.getMessage();
            userListener.onAdFailedToLoad(new AdError(ERROR_CODE_WATERFALL_ALL_FAILED, combinedMsg,
                    DOMAIN_WATERFALL));
        } else if (banner1 != null) {
            Log.w(TAG, "[Waterfall] emit banner-only failure | banner_unit=" + bannerAdUnitId
                    + " | code=" + banner1.getCode());
            userListener.onAdFailedToLoad(new AdError(banner1.getCode(), banner1.getMessage(),
                    banner1.getDomain()));
        } else if (native1 != null && extra != null) {
            Log.w(TAG, "[Waterfall] emit native + banner_setup failure | native_unit=" + nativeAdUnitId
                    + " | native_code=" + native1.getCode() + " | banner_extra=" + extra);
            final String combinedMsg = "[Native] code=" + native1.getCode() + " msg=" + native1.getMessage()
                    + " | [Banner] " + extra;
            userListener.onAdFailedToLoad(new AdError(ERROR_CODE_WATERFALL_ALL_FAILED, combinedMsg,
                    DOMAIN_WATERFALL));
        } else if (native1 != null) {
            Log.w(TAG, "[Waterfall] emit native-only failure | native_unit=" + nativeAdUnitId);
            userListener.onAdFailedToLoad(native1);
        }
        // Cleared after emitting so no later event can forward the same native error again.
        deferredNativeFailure = null;
    }

    /** Once per attach: keep FrameLayout padding in sync with status/navigation insets so Java AdView is not tucked under bars. */
    private void installFallbackOverlayWindowInsetsIfNeeded() {
        // Installs the listener once per overlay; tearDownFallbackUi resets the flag so a new
        // overlay gets its own listener. Insets are requested on every call so padding is
        // recomputed after gravity or visibility changes, and the listener reads alignTop at
        // dispatch time.
        FrameLayout overlay = fallbackOverlay;
        if (overlay == null) {
            return;
        }
        if (!fallbackOverlayWindowInsetsInstalled) {
            ViewCompat.setOnApplyWindowInsetsListener(overlay, (v, insets) -> {
                BannerNative_Admob.applySystemBarInsetsPaddingToBannerOverlay(
                        (FrameLayout) v, insets, alignTop);
                return insets;
            });
            fallbackOverlayWindowInsetsInstalled = true;
        }
        ViewCompat.requestApplyInsets(overlay);
    }

    /**
     * Adding views to a finishing or destroyed activity's window is avoided by checking this
     * before attaching the overlay.
     */
    private boolean isActivityUsable() {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * The destroyed check runs on the caller's thread; everything else is posted to the UI thread.
     * A null banner id becomes an empty string, which disables the fallback.
     */
    private void loadAdInternal(@NonNull final String nativeId, @Nullable final String bannerId, final int refreshSeconds,
            @Nullable final String mediationKey, @Nullable final String mediationValue) {
        if (destroyed) {
            Log.w(TAG, "loadAd ignored: destroyed");
            return;
        }
        final String bannerSafe = bannerId != null ? bannerId : "";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAdOnMainAfterTimeGate(nativeId, bannerSafe, refreshSeconds, mediationKey, mediationValue);
            }
        });
    }

    private void loadAdOnMainAfterTimeGate(@NonNull String nativeId, @NonNull String bannerId, int refreshSec,
            @Nullable String mediationKey, @Nullable String mediationValue) {
        // All per-cycle flags are reset before the new slot exists, so its callbacks see fresh
        // state. Resetting bannerHiddenByUser means a new load shows the banner again even after
        // hide().
        nativeAdUnitId = nativeId;
        bannerAdUnitId = bannerId != null ? bannerId : "";
        switchedToBanner = false;
        bannerHiddenByUser = false;
        bannerUiVisible = false;
        deferredNativeFailure = null;
        waitingFirstBannerOutcome = false;
        fallbackBannerHasLoaded = false;
        hybridNativeHadSuccessfulLoad = false;

        // The old fallback views and the old native slot are removed before the new slot is
        // created, so two ads are never on screen together.
        tearDownFallbackUi();
        if (nativeSlot != null) {
            nativeSlot.destroy();
            nativeSlot = null;
        }

        nativeSlot = new BannerNative_Admob(activity, hybridNativeListener);
        // The mediation overload of the slot is used only when the key is non-empty and the value
        // is non-null; otherwise the plain load is used.
        if (!TextUtils.isEmpty(mediationKey) && mediationValue != null) {
            nativeSlot.loadAd(nativeId, refreshSec, mediationKey, mediationValue);
        } else {
            nativeSlot.loadAd(nativeId, refreshSec);
        }
    }

    /** Surface mediation / adapter {@code responseExtras} when the banner request fails (if present). */
    private static void logLoadAdErrorCause(@NonNull LoadAdError loadAdError) {
        // Diagnostic only: any exception while reading the response extras is swallowed, so
        // logging can never affect the error flow.
        try {
            ResponseInfo responseInfo = loadAdError.getResponseInfo();
            Bundle extras = responseInfo != null ? responseInfo.getResponseExtras() : null;
            if (extras != null && !extras.isEmpty()) {
                Log.d(TAG, "[Banner] load error responseExtras=" + extras.toString());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Copies only width in pixels and density, the two values needed for the adaptive width in dp.
     */
    private DisplayMetricsCompat readDisplayMetrics() {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return new DisplayMetricsCompat(dm.widthPixels, dm.density);
    }

    private static final class DisplayMetricsCompat {
        final int widthPixels;
        final float density;

        DisplayMetricsCompat(int widthPixels, float density) {
            this.widthPixels = widthPixels;
            this.density = density;
        }
    }

    private void tearDownFallbackUi() {
        // Can be called when nothing exists. It removes the insets listener, children and parent
        // link before destroying the AdView, and resets the loaded flag so the next cycle starts
        // clean.
        if (fallbackOverlay != null) {
            try {
                ViewCompat.setOnApplyWindowInsetsListener(fallbackOverlay, null);
            } catch (Throwable ignored) {
            }
            fallbackOverlayWindowInsetsInstalled = false;
            fallbackOverlay.removeAllViews();
            ViewParent p = fallbackOverlay.getParent();
            if (p instanceof ViewGroup) {
                ((ViewGroup) p).removeView(fallbackOverlay);
            }
            fallbackOverlay = null;
        }
        if (fallbackAdView != null) {
            fallbackAdView.destroy();
            fallbackAdView = null;
        }
        fallbackBannerHasLoaded = false;
    }

    /**
     * Set on the first banner success and cleared on each new load and on teardown; it decides
     * whether a banner failure is only logged.
     */
    private boolean fallbackBannerHasLoaded;

    /**
     * Updates only the overlay's gravity within the decor view; callers update the AdView's
     * gravity inside the overlay separately.
     */
    private void updateFallbackOverlayGravity() {
        if (fallbackOverlay == null) {
            return;
        }
        ViewGroup.LayoutParams raw = fallbackOverlay.getLayoutParams();
        if (raw instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) raw;
            flp.gravity = alignTop ? Gravity.TOP : Gravity.BOTTOM;
            fallbackOverlay.setLayoutParams(flp);
        }
    }

    public int computeAdaptiveBannerHeightPx() {
        // While native is active, the slot's own calculation is used; otherwise the same adaptive
        // size as the fallback setup is computed.
        if (!switchedToBanner && nativeSlot != null) {
            return nativeSlot.computeAdaptiveBannerHeightPx();
        }
        try {
            DisplayMetricsCompat dm = readDisplayMetrics();
            int w = (int) (dm.widthPixels / dm.density);
            w = Math.max(w, 32);
            AdSize size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, w);
            int bannerBand = size.getHeightInPixels(activity);
            return bannerBand + BannerNative_Admob.nativeBannerAdaptiveHeightExtrasPx(activity);
        } catch (Throwable e) {
            // On failure, the stored fallback height is used first, then a 50 dp band: for
            // example, density 3 gives 150 px plus the native extras.
            if (lastFallbackBannerHeightPx > 0) {
                return lastFallbackBannerHeightPx;
            }
            int minBand = (int) (50 * activity.getResources().getDisplayMetrics().density);
            return minBand + BannerNative_Admob.nativeBannerAdaptiveHeightExtrasPx(activity);
        }
    }

    /**
     * Flags are set synchronously so callbacks already queued are dropped, while views are
     * released on the UI thread. Any later loadAd is ignored.
     */
    public void destroy() {
        destroyed = true;
        deferredNativeFailure = null;
        waitingFirstBannerOutcome = false;
        hybridNativeHadSuccessfulLoad = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tearDownFallbackUi();
                if (nativeSlot != null) {
                    nativeSlot.destroy();
                    nativeSlot = null;
                }
            }
        });
    }

    @NonNull
    public String getAdSourceId() {
        // Every source getter follows the same pattern: the native slot while it is active, then
        // the loaded adapter info from the AdView's ResponseInfo, and finally an empty string when
        // there is no AdView, no response yet, or no value.
        if (!switchedToBanner && nativeSlot != null) {
            String s = nativeSlot.getAdSourceId();
            return s != null ? s : "";
        }
        if (fallbackAdView != null) {
            ResponseInfo info = fallbackAdView.getResponseInfo();
            if (info != null) {
                AdapterResponseInfo a = info.getLoadedAdapterResponseInfo();
                if (a != null && a.getAdSourceId() != null) {
                    return a.getAdSourceId();
                }
            }
        }
        return "";
    }

    @NonNull
    public String getAdSourceInstanceId() {
        if (!switchedToBanner && nativeSlot != null) {
            String s = nativeSlot.getAdSourceInstanceId();
            return s != null ? s : "";
        }
        if (fallbackAdView != null) {
            ResponseInfo info = fallbackAdView.getResponseInfo();
            if (info != null) {
                AdapterResponseInfo a = info.getLoadedAdapterResponseInfo();
                if (a != null && a.getAdSourceInstanceId() != null) {
                    return a.getAdSourceInstanceId();
                }
            }
        }
        return "";
    }

    @NonNull
    public String getAdSourceInstanceName() {
        if (!switchedToBanner && nativeSlot != null) {
            String s = nativeSlot.getAdSourceInstanceName();
            return s != null ? s : "";
        }
        if (fallbackAdView != null) {
            ResponseInfo info = fallbackAdView.getResponseInfo();
            if (info != null) {
                AdapterResponseInfo a = info.getLoadedAdapterResponseInfo();
                if (a != null && a.getAdSourceInstanceName() != null) {
                    return a.getAdSourceInstanceName();
                }
            }
        }
        return "";
    }

    @NonNull
    public String getAdSourceName() {
        if (!switchedToBanner && nativeSlot != null) {
            String s = nativeSlot.getAdSourceName();
            return s != null ? s : "";
        }
        if (fallbackAdView != null) {
            ResponseInfo info = fallbackAdView.getResponseInfo();
            if (info != null) {
                AdapterResponseInfo a = info.getLoadedAdapterResponseInfo();
                if (a != null && a.getAdSourceName() != null) {
                    return a.getAdSourceName();
                }
            }
        }
        return "";
    }

    @Nullable
    public String getAdUnitId() {
        // Returns null when there is neither an active slot nor a fallback, for example after a
        // native failure with an empty banner id.
        if (!switchedToBanner && nativeSlot != null) {
            return nativeSlot.getAdUnitId();
        }
        if (switchedToBanner && !TextUtils.isEmpty(bannerAdUnitId)) {
            return bannerAdUnitId;
        }
        return null;
    }

    @NonNull
    public NativeBannerLayoutStyle getBannerLayoutStyle() {
        // The banner path has no layout style of its own, so AUTO is reported.
        if (!switchedToBanner && nativeSlot != null) {
            return nativeSlot.getBannerLayoutStyle();
        }
        return NativeBannerLayoutStyle.AUTO;
    }

    public int getLastBannerHeightPixels() {
        if (!switchedToBanner && nativeSlot != null) {
            return nativeSlot.getLastBannerHeightPixels();
        }
        // Adds the system bar inset on the aligned edge to the band height; the band uses the
        // height stored during fallback setup, or is recomputed if none was stored yet.
        int insetExtra = BannerNative_Admob.nativeBannerSystemBarInsetForAlignPx(activity, alignTop);
        int bandH = lastFallbackBannerHeightPx > 0 ? lastFallbackBannerHeightPx : computeAdaptiveBannerHeightPx();
        return insetExtra + bandH;
    }

    @Nullable
    public String getMediationAdapterClassName() {
        if (!switchedToBanner && nativeSlot != null) {
            return nativeSlot.getMediationAdapterClassName();
        }
        // On the banner path the class name comes from the AdView's last response; it is null
        // before any response arrives.
        if (fallbackAdView != null) {
            ResponseInfo info = fallbackAdView.getResponseInfo();
            return info != null ? info.getMediationAdapterClassName() : null;
        }
        return null;
    }

    @Nullable
    public String getMediationValueByKey(@NonNull String key) {
        if (!switchedToBanner && nativeSlot != null) {
            return nativeSlot.getMediationValueByKey(key);
        }
        // Looks the key up in the AdView response's extras bundle; returns null when there is no
        // response or the key is absent.
        if (fallbackAdView != null) {
            ResponseInfo info = fallbackAdView.getResponseInfo();
            Bundle b = info != null ? info.getResponseExtras() : null;
            if (b != null) {
                return b.getString(key);
            }
        }
        return null;
    }

    public void hide() {
        // The flag is set immediately so a fallback built later starts hidden; only the view
        // change is posted to the UI thread.
        bannerHiddenByUser = true;
        bannerUiVisible = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (switchedToBanner && fallbackOverlay != null) {
                    fallbackOverlay.setVisibility(View.GONE);
                } else if (nativeSlot != null) {
                    nativeSlot.hide();
                }
            }
        });
    }

    /**
     * Overloads without a banner id pass an empty string, so a native first-load failure is
     * forwarded without any fallback.
     */
    public void loadAd(@NonNull String nativeAdUnitId) {
        loadAdInternal(nativeAdUnitId, "", NATIVE_REFRESH_SEC, null, null);
    }

    public void loadAd(@NonNull String nativeAdUnitId, int refreshSec) {
        loadAdInternal(nativeAdUnitId, "", refreshSec, null, null);
    }

    public void loadAd(@NonNull String nativeAdUnitId, @Nullable String bannerAdUnitId) {
        loadAdInternal(nativeAdUnitId, bannerAdUnitId != null ? bannerAdUnitId : "", NATIVE_REFRESH_SEC, null, null);
    }

    /**
     * Mediation key and value are passed through to the native slot only; the fallback AdView
     * request does not use them.
     */
    public void loadAd(@NonNull String nativeAdUnitId, @NonNull String mediationKey, @NonNull String mediationValue) {
        loadAdInternal(nativeAdUnitId, "", NATIVE_REFRESH_SEC, mediationKey, mediationValue);
    }

    public void loadAd(@NonNull String nativeAdUnitId, int refreshSec, @Nullable String mediationKey,
            @Nullable String mediationValue) {
        loadAdInternal(nativeAdUnitId, "", refreshSec, mediationKey, mediationValue);
    }

    public void loadAd(@NonNull String nativeAdUnitId, @Nullable String bannerAdUnitId, int refreshSec) {
        loadAdInternal(nativeAdUnitId, bannerAdUnitId != null ? bannerAdUnitId : "", refreshSec, null, null);
    }

    public void loadAd(@NonNull String nativeAdUnitId, @Nullable String bannerAdUnitId, @NonNull String mediationKey,
            @NonNull String mediationValue) {
        loadAdInternal(nativeAdUnitId, bannerAdUnitId != null ? bannerAdUnitId : "", NATIVE_REFRESH_SEC,
                mediationKey, mediationValue);
    }

    public void loadAd(@NonNull String nativeAdUnitId, @Nullable String bannerAdUnitId, int refreshSec,
            @Nullable String mediationKey, @Nullable String mediationValue) {
        loadAdInternal(nativeAdUnitId, bannerAdUnitId != null ? bannerAdUnitId : "", refreshSec, mediationKey,
                mediationValue);
    }

    /**
     * Pauses whichever of the two ad views exists; both can be null, for example before the first
     * load or after destroy.
     */
    public void onPause() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fallbackAdView != null) {
                    fallbackAdView.pause();
                }
                if (nativeSlot != null) {
                    nativeSlot.onPause();
                }
            }
        });
    }

    public void onResume() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fallbackAdView != null) {
                    fallbackAdView.resume();
                }
                if (nativeSlot != null) {
                    nativeSlot.onResume();
                }
            }
        });
    }

    /**
     * The field is updated at once so a fallback built later uses it. On the banner path the
     * overlay gravity, the AdView's gravity within it and the inset padding are all moved to the
     * new edge.
     */
    public void setAlignTop(boolean alignTop) {
        this.alignTop = alignTop;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (switchedToBanner) {
                    updateFallbackOverlayGravity();
                    if (fallbackAdView != null) {
                        ViewGroup.LayoutParams lp2 = fallbackAdView.getLayoutParams();
                        if (lp2 instanceof FrameLayout.LayoutParams) {
                            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp2;
                            flp.gravity = NativeBannerAndNormalBanner_Admob.this.alignTop
                                    ? Gravity.CENTER_HORIZONTAL | Gravity.TOP
                                    : Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                            fallbackAdView.setLayoutParams(flp);
                        }
                    }
                    installFallbackOverlayWindowInsetsIfNeeded();
                } else if (nativeSlot != null) {
                    nativeSlot.setAlignTop(alignTop);
                }
            }
        });
    }

    /**
     * Applies only to the native slot; on the banner path the call does nothing.
     */
    public void setAutoRefreshEnabled(boolean enabled) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!switchedToBanner && nativeSlot != null) {
                    nativeSlot.setAutoRefreshEnabled(enabled);
                }
            }
        });
    }

    /**
     * Applies only to the native slot; the banner path keeps AUTO.
     */
    public void setBannerLayoutStyle(@NonNull NativeBannerLayoutStyle style) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!switchedToBanner && nativeSlot != null) {
                    nativeSlot.setBannerLayoutStyle(style);
                }
            }
        });
    }

    /**
     * Ignored after destroy. On the native path alignTop is applied again before showing, so an
     * alignment set while hidden takes effect.
     */
    public void show() {
        if (destroyed) {
            return;
        }
        bannerHiddenByUser = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (switchedToBanner) {
                    bannerUiVisible = true;
                    if (fallbackOverlay != null) {
                        fallbackOverlay.setVisibility(View.VISIBLE);
                        installFallbackOverlayWindowInsetsIfNeeded();
                    }
                } else if (nativeSlot != null) {
                    nativeSlot.setAlignTop(alignTop);
                    nativeSlot.show();
                }
            }
        });
    }

    /**
     * Stores the alignment, then does what setAlignTop and show do together: it moves gravity and
     * insets on the banner path and makes the overlay visible.
     */
    public void show(boolean alignTop) {
        this.alignTop = alignTop;
        bannerHiddenByUser = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (switchedToBanner) {
                    bannerUiVisible = true;
                    updateFallbackOverlayGravity();
                    if (fallbackAdView != null) {
                        ViewGroup.LayoutParams raw = fallbackAdView.getLayoutParams();
                        if (raw instanceof FrameLayout.LayoutParams) {
                            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) raw;
                            flp.gravity = NativeBannerAndNormalBanner_Admob.this.alignTop
                                    ? Gravity.CENTER_HORIZONTAL | Gravity.TOP
                                    : Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                            fallbackAdView.setLayoutParams(flp);
                        }
                    }
                    if (fallbackOverlay != null) {
                        fallbackOverlay.setVisibility(View.VISIBLE);
                        installFallbackOverlayWindowInsetsIfNeeded();
                    }
                } else if (nativeSlot != null) {
                    nativeSlot.show(alignTop);
                }
            }
        });
    }
}
