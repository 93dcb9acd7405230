/*
 * Keeps one native ad on screen as a band pinned to the top or bottom of the activity window, and
 * replaces it on a timer. loadAd stores the unit and targeting and calls requestAd. A loaded ad
 * passes through onNativeLoaded to render, which inflates a layout chosen by resolveStyle into a
 * FrameLayout added to the decor view; scheduleRefresh then posts refreshRunnable, which calls
 * requestAd again. The loading, destroyed, paused, autoRefreshEnabled and hiddenByUser flags are
 * shared by these paths and by the public show, hide, pause and resume calls. destroy() must be
 * the last call: it detaches the overlay, destroys the view and the ad, and every later load is
 * dropped.
 */
package belvirex.pop.bubblegames.customads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.Set;

/**
 * Native ad shown as a banner band at the top or bottom of the activity, on Google Mobile Ads only.
 * Each load asks AdLoader for a native ad, binds it to one of the native banner layouts and
 * reloads every refresh period while auto refresh is on and the activity is not paused. Every load
 * outcome goes to the listener; a failed refresh keeps the ad already on screen.
 */
public final class BannerNative_Admob {

    private static final String TAG = "BannerNative_Admob";

    /**
     * Used as the context for the AdLoader, for inflation and resources, and as the owner of the
     * window whose decor view receives the overlay.
     */
    private final Activity activity;
    @Nullable
    private final BannerNativeListener_Admob listener;
    /**
     * Bound to the main looper, so refreshRunnable runs requestAd on the UI thread, where the
     * views are changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private String adUnitId = "";
    /**
     * Seconds between loads; zero or below turns the timer off in scheduleRefresh. Each loadAd
     * call replaces it.
     */
    private int refreshSec = NativeBannerAndNormalBanner_Admob.NATIVE_REFRESH_SEC;
    @Nullable
    private String mediationKey;
    @Nullable
    private String mediationValue;

    /**
     * Set only by destroy() and never cleared; every load path and callback checks it, so nothing
     * is shown or scheduled afterwards.
     */
    private boolean destroyed;
    /**
     * True from requestAd until the load either delivers an ad or fails; a second requestAd in
     * that window returns at once, so at most one request is in flight.
     */
    private boolean loading;
    private boolean paused;
    private boolean autoRefreshEnabled = true;
    /**
     * Remembered so that a render after a refresh keeps a hidden band hidden.
     */
    private boolean hiddenByUser;
    private boolean alignTop;
    @NonNull
    private NativeBannerLayoutStyle layoutStyle = NativeBannerLayoutStyle.AUTO;

    /**
     * The ad bound on screen; it is kept when a refresh fails, and destroyed only after its
     * replacement is rendered or in destroy().
     */
    @Nullable
    private NativeAd currentAd;
    /** FrameLayout on the decor view, anchored top or bottom, that holds the bound NativeAdView. */
    @Nullable
    private FrameLayout overlay;
    @Nullable
    private NativeAdView adView;
    /**
     * Height in px given to the last rendered band, 0 until the first render; read by
     * getLastBannerHeightPixels.
     */
    private int lastBannerHeightPx;

    /**
     * Posted by scheduleRefresh; requestAd itself returns early while a load is running or after
     * destroy().
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            requestAd();
        }
    };

    public BannerNative_Admob(@NonNull Activity activity, @Nullable BannerNativeListener_Admob listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void loadAd(@NonNull String nativeAdUnitId, int refreshSec) {
        loadAd(nativeAdUnitId, refreshSec, null, null);
    }

    /**
     * Stores the unit, period and targeting for this and every later refresh, drops any pending
     * refresh and loads now. If a load is already running, requestAd returns, and the stored
     * values are used from the next request on.
     */
    public void loadAd(@NonNull String nativeAdUnitId, int refreshSec, @Nullable String mediationKey,
            @Nullable String mediationValue) {
        if (destroyed) {
            return;
        }
        this.adUnitId = nativeAdUnitId;
        this.refreshSec = refreshSec;
        this.mediationKey = mediationKey;
        this.mediationValue = mediationValue;
        // Without this, a timer left from the previous settings could fire a second request soon
        // after this one.
        handler.removeCallbacks(refreshRunnable);
        requestAd();
    }

    private void requestAd() {
        if (destroyed || loading) {
            return;
        }
        loading = true;
        // A new AdLoader is built for each request, and its listeners read the fields as they
        // stand when a callback arrives.
        AdLoader adLoader = new AdLoader.Builder(activity, adUnitId)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
                        // Clearing the flag first lets the next requestAd through whatever happens
                        // below.
                        loading = false;
                        // An ad that arrives after destroy() is destroyed at once.
                        if (destroyed) {
                            nativeAd.destroy();
                            return;
                        }
                        onNativeLoaded(nativeAd);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build())
                        .build())
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        if (listener != null) {
                            listener.onAdClicked();
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        if (listener != null) {
                            listener.onAdClosed();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // A failure ends the load just as a success does; with no new ad, the
                        // current one, if any, stays bound and visible.
                        loading = false;
                        if (destroyed) {
                            return;
                        }
                        Log.w(TAG, "native load failed | unit=" + adUnitId + " | code=" + loadAdError.getCode()
                                + " | msg=" + loadAdError.getMessage()
                                + (currentAd != null ? " | keeping the ad on screen" : ""));
                        // The retry comes after the normal refresh period, for example 30 s later
                        // when refreshSec is 30. With auto refresh off, paused, or a period of 0,
                        // nothing is queued until loadAd, onResume or setAutoRefreshEnabled(true).
                        scheduleRefresh();
                        if (listener != null) {
                            // The LoadAdError is passed on as a plain AdError carrying the same
                            // code, message and domain.
                            listener.onAdFailedToLoad(new AdError(loadAdError.getCode(), loadAdError.getMessage(),
                                    loadAdError.getDomain()));
                        }
                    }

                    @Override
                    public void onAdImpression() {
                        if (listener != null) {
                            listener.onAdImpression();
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        if (listener != null) {
                            listener.onAdOpened();
                        }
                    }
                })
                .build();
        // Custom targeting is added only when the key is non-empty and the value non-null;
        // otherwise the request goes out without it.
        AdRequest.Builder request = new AdRequest.Builder();
        if (!TextUtils.isEmpty(mediationKey) && mediationValue != null) {
            request.addCustomTargeting(mediationKey, mediationValue);
        }
        adLoader.loadAd(request.build());
    }

    private void onNativeLoaded(@NonNull NativeAd nativeAd) {
        // The previous ad is held in old and destroyed only after the new one is rendered, so the
        // band never shows a destroyed ad.
        NativeAd old = currentAd;
        currentAd = nativeAd;
        // The load value is only logged; any exception while reading the response extras is logged
        // and does not stop the bind.
        try {
            ResponseInfo info = nativeAd.getResponseInfo();
            Bundle extras = info != null ? info.getResponseExtras() : null;
            Log.i(TAG, "native loaded | unit=" + adUnitId + " | loadValue="
                    + NativeAdLoadValueHelper.getLoadValueFromExtras(extras));
        } catch (Exception e) {
            Log.e(TAG, "loadValue: " + e.getMessage());
        }
        // Paid events are registered on each new ad and reach the listener as precision type,
        // micros and currency code.
        nativeAd.setOnPaidEventListener(new OnPaidEventListener() {
            @Override
            public void onPaidEvent(@NonNull AdValue adValue) {
                if (listener != null) {
                    listener.onPaidEvent(adValue.getPrecisionType(), adValue.getValueMicros(),
                            adValue.getCurrencyCode());
                }
            }
        });
        // The listener hears of the load before the ad is rendered.
        if (listener != null) {
            listener.onAdLoaded();
        }
        // Covers a listener that calls destroy() from onAdLoaded: render is then skipped, so no
        // overlay is added to a destroyed banner.
        if (destroyed) {
            return;
        }
        render(nativeAd);
        if (old != null) {
            old.destroy();
        }
        // Each successful load starts the next period from now.
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        // Removing first keeps at most one refresh queued, however often this runs.
        handler.removeCallbacks(refreshRunnable);
        if (!destroyed && autoRefreshEnabled && !paused && refreshSec > 0) {
            // The multiplication is done in long so a large period cannot overflow int; a 30 s
            // period gives a delay of 30000 ms.
            handler.postDelayed(refreshRunnable, refreshSec * 1000L);
        }
    }

    /** The layout used for [ad]: AUTO takes the store layout when the ad is an app install (store or stars). */
    @NonNull
    private NativeBannerLayoutStyle resolveStyle(@NonNull NativeAd ad) {
        if (layoutStyle != NativeBannerLayoutStyle.AUTO) {
            return layoutStyle;
        }
        // Either app-install signal is enough to pick STORE_RICH: a non-empty store name or any
        // star rating.
        if (!TextUtils.isEmpty(ad.getStore()) || ad.getStarRating() != null) {
            return NativeBannerLayoutStyle.STORE_RICH;
        }
        // A wide main image bleeds behind the texts; a narrower one goes to the bottom strip.
        return NativeAdMediaOptimizer.nativeBannerBleedUsesLetterboxFit(ad)
                ? NativeBannerLayoutStyle.STRIP_ROW
                : NativeBannerLayoutStyle.HERO_OVERLAY;
    }

    private void render(@NonNull NativeAd ad) {
        // Recreates the overlay when it was never added or has lost its parent. If the activity is
        // finishing or the decor view is not a ViewGroup, nothing is shown and the ad stays only
        // in currentAd.
        attachOverlay();
        if (overlay == null) {
            return;
        }
        NativeBannerLayoutStyle style = resolveStyle(ad);
        // Every style other than STORE_RICH uses the plain layout; those styles differ only in the
        // media handling after binding.
        int layoutId = style == NativeBannerLayoutStyle.STORE_RICH
                ? R.layout.pop_native_banner_view_store
                : R.layout.pop_native_banner_view_plain;
        // Inflated with the overlay as parent for its layout params but not attached; the view is
        // added further down, after binding.
        NativeAdView view = (NativeAdView) LayoutInflater.from(activity).inflate(layoutId, overlay, false);
        // The band height is computed once here and used both for the bottom strip and for the
        // view's layout height.
        int heightPx = computeAdaptiveBannerHeightPx();
        // Names in this set keep their text but are not registered with the NativeAdView, so those
        // views are not tied to that asset.
        Set<String> skip = NativeAssetSkipMask.load();

        TextView headline = view.findViewById(R.id.native_banner_headline);
        // The headline text is set even when the headline is in the skip set.
        headline.setText(ad.getHeadline());
        if (!NativeAssetSkipMask.shouldSkip(skip, "headline")) {
            view.setHeadlineView(headline);
        }
        TextView body = view.findViewById(R.id.native_banner_body);
        // An empty body hides the view and leaves it unregistered.
        if (TextUtils.isEmpty(ad.getBody())) {
            body.setVisibility(View.GONE);
        } else {
            body.setText(ad.getBody());
            if (!NativeAssetSkipMask.shouldSkip(skip, "body")) {
                view.setBodyView(body);
            }
        }
        TextView cta = view.findViewById(R.id.native_banner_cta);
        // Without a call to action the button keeps the layout's word.
        if (!TextUtils.isEmpty(ad.getCallToAction())) {
            cta.setText(ad.getCallToAction());
        }
        // The button is registered even without a call to action, and then shows the layout's
        // text.
        if (!NativeAssetSkipMask.shouldSkip(skip, "cta")) {
            view.setCallToActionView(cta);
        }
        ImageView icon = view.findViewById(R.id.native_banner_icon);
        // A missing icon, or an icon without a drawable, hides the view; the icon is registered
        // only when it is shown.
        if (ad.getIcon() == null || ad.getIcon().getDrawable() == null) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setImageDrawable(ad.getIcon().getDrawable());
            if (!NativeAssetSkipMask.shouldSkip(skip, "icon")) {
                view.setIconView(icon);
            }
        }
        MediaView media = view.findViewById(R.id.native_banner_media);
        // The MediaView is registered whether or not the ad has media; its sizing is applied after
        // binding.
        if (!NativeAssetSkipMask.shouldSkip(skip, "media")) {
            view.setMediaView(media);
        }
        TextView store = view.findViewById(R.id.native_banner_store);
        // These views may be absent from the inflated layout; a null lookup means the asset is
        // skipped.
        if (store != null) {
            // Without a store name the fallback string is shown, and the view is still registered
            // as the store asset.
            store.setText(!TextUtils.isEmpty(ad.getStore()) ? ad.getStore()
                    : activity.getString(R.string.native_banner_store_fallback));
            if (!NativeAssetSkipMask.shouldSkip(skip, "store")) {
                view.setStoreView(store);
            }
        }
        TextView stars = view.findViewById(R.id.native_banner_store_badge);
        if (stars != null) {
            if (ad.getStarRating() == null) {
                stars.setVisibility(View.GONE);
            } else {
                // Locale.US keeps the decimal separator a dot; a rating of 4.67 reads as a star
                // followed by 4.7.
                stars.setText(String.format(java.util.Locale.US, "\u2605 %.1f", ad.getStarRating()));
                if (!NativeAssetSkipMask.shouldSkip(skip, "stars")) {
                    view.setStarRatingView(stars);
                }
            }
        }
        NativeAdDisclosureHelper.bindOfficialAdChoices(view, view);
        // Every asset view above, AdChoices included, is registered before the ad is set on the
        // view.
        view.setNativeAd(ad);

        // The media is laid out after the ad is bound, once the MediaView holds the ad's content.
        boolean heroBleed = style == NativeBannerLayoutStyle.HERO_OVERLAY;
        // HERO_OVERLAY clears any bottom strip and moves the media behind the texts; the other
        // styles build the bottom image strip, sized from heightPx.
        if (heroBleed) {
            NativeBannerBottomStripController.clearBottomMediaStrip(view);
            NativeBannerBottomStripController.restackBleedMediaBehindChrome(view);
        } else {
            NativeBannerBottomStripController.applyBottomMultiImageStrip(view, ad, heightPx);
        }
        NativeAdMediaOptimizer.applyNativeBannerMediaViewAfterNativeBound(
                media, ad, heroBleed);
        // The scrim and the AdChoices box are adjusted after the strip and media are set up, since
        // both act on the finished view.
        NativeBannerBottomStripController.applyDynamicScrimByBottomStripCount(view);
        NativeAdDisclosureHelper.applyNativeBannerAdChoicesDisplayBoxAfterNativeBound(view);

        // The overlay holds only the newest view; it is added before the old NativeAdView is
        // destroyed.
        overlay.removeAllViews();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, heightPx, bandGravity());
        overlay.addView(view, lp);
        // Visibility follows hiddenByUser, so a refresh does not reveal a band the game has
        // hidden.
        overlay.setVisibility(hiddenByUser ? View.GONE : View.VISIBLE);
        if (adView != null) {
            adView.destroy();
        }
        adView = view;
        lastBannerHeightPx = heightPx;
        // Hands the bound views to NativeAdBoundsDebugger under the style name; the icon's flag
        // follows whether it is visible.
        NativeAdBoundsDebugger.inspect(style.name(), view,
                new NativeAdBoundsDebugger.NamedView("CTA", cta, true),
                new NativeAdBoundsDebugger.NamedView("Headline", headline, true),
                new NativeAdBoundsDebugger.NamedView("MediaView", media, true),
                new NativeAdBoundsDebugger.NamedView("Icon", icon, icon.getVisibility() == View.VISIBLE));
    }

    private int bandGravity() {
        // Centered horizontally and pinned to the aligned edge, matching the overlay frame's own
        // gravity.
        return alignTop ? Gravity.CENTER_HORIZONTAL | Gravity.TOP : Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    }

    private void attachOverlay() {
        // An overlay that is still attached is reused, so repeated renders add at most one frame.
        if (overlay != null && overlay.getParent() != null) {
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        if (!(decor instanceof ViewGroup)) {
            return;
        }
        FrameLayout frame = new FrameLayout(activity);
        // Clipping is off so children may draw beyond the frame's bounds and its padding.
        frame.setClipChildren(false);
        frame.setClipToPadding(false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // With WRAP_CONTENT height and gravity at the chosen edge, the frame is as tall as the
        // band plus its inset padding.
        lp.gravity = alignTop ? Gravity.TOP : Gravity.BOTTOM;
        ((ViewGroup) decor).addView(frame, lp);
        // The lambda reads the alignTop field at each dispatch, so a later alignment change takes
        // effect on the next inset pass.
        ViewCompat.setOnApplyWindowInsetsListener(frame, (v, insets) -> {
            applySystemBarInsetsPaddingToBannerOverlay((FrameLayout) v, insets, alignTop);
            return insets;
        });
        // Asks for an inset pass now, so the padding is in place for the first band.
        ViewCompat.requestApplyInsets(frame);
        overlay = frame;
    }

    private void applyAlignment() {
        if (overlay == null) {
            return;
        }
        ViewGroup.LayoutParams raw = overlay.getLayoutParams();
        // The gravity is changed only for FrameLayout params; params of any other type are left as
        // they are.
        if (raw instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) raw).gravity = alignTop ? Gravity.TOP : Gravity.BOTTOM;
            overlay.setLayoutParams(raw);
        }
        if (adView != null && adView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) adView.getLayoutParams();
            flp.gravity = bandGravity();
            adView.setLayoutParams(flp);
        }
        // A new inset pass moves the system-bar padding to the new edge.
        ViewCompat.requestApplyInsets(overlay);
    }

    /**
     * Before the first render there is no overlay, so only the flag changes, and render applies it
     * later.
     */
    public void show() {
        hiddenByUser = false;
        if (overlay != null) {
            overlay.setVisibility(View.VISIBLE);
        }
    }

    public void show(boolean alignTop) {
        // The alignment is applied before the band is made visible.
        setAlignTop(alignTop);
        show();
    }

    public void hide() {
        hiddenByUser = true;
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }
    }

    public void setAlignTop(boolean alignTop) {
        this.alignTop = alignTop;
        applyAlignment();
    }

    /**
     * Turning refresh on starts a full period from now. Turning it off drops any pending refresh
     * but leaves a load already running to finish.
     */
    public void setAutoRefreshEnabled(boolean enabled) {
        autoRefreshEnabled = enabled;
        if (enabled) {
            scheduleRefresh();
        } else {
            handler.removeCallbacks(refreshRunnable);
        }
    }

    /** A new style applies at once to the ad on screen. */
    public void setBannerLayoutStyle(@NonNull NativeBannerLayoutStyle style) {
        layoutStyle = style;
        // Re-renders the current ad into a new view and destroys the previous view; nothing
        // happens before the first ad or after destroy().
        if (currentAd != null && !destroyed) {
            render(currentAd);
        }
    }

    @NonNull
    public NativeBannerLayoutStyle getBannerLayoutStyle() {
        return layoutStyle;
    }

    public void onPause() {
        // A load already running still completes; its scheduleRefresh then queues nothing while
        // paused.
        paused = true;
        handler.removeCallbacks(refreshRunnable);
    }

    public void onResume() {
        // The next refresh comes a full period after resume, not after the time that was left
        // before the pause.
        paused = false;
        scheduleRefresh();
    }

    public void destroy() {
        // Set first so the callbacks of a load still in flight drop their results; a late ad is
        // destroyed in onNativeAdLoaded.
        destroyed = true;
        handler.removeCallbacks(refreshRunnable);
        if (overlay != null) {
            // The insets listener is removed before the frame leaves the decor view.
            ViewCompat.setOnApplyWindowInsetsListener(overlay, null);
            overlay.removeAllViews();
            ViewParent p = overlay.getParent();
            if (p instanceof ViewGroup) {
                ((ViewGroup) p).removeView(overlay);
            }
            overlay = null;
        }
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (currentAd != null) {
            currentAd.destroy();
            currentAd = null;
        }
    }

    public int computeAdaptiveBannerHeightPx() {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Width in dp, floored at 32: a 1080 px wide screen at density 2.625 gives 411 dp.
        int widthDp = Math.max((int) (dm.widthPixels / dm.density), 32);
        AdSize size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, widthDp);
        // The band height is the anchored adaptive banner height for that width plus the native
        // extra dimension.
        return size.getHeightInPixels(activity) + nativeBannerAdaptiveHeightExtrasPx(activity);
    }

    /** The band height plus the system-bar inset on the aligned edge. */
    public int getLastBannerHeightPixels() {
        // Before the first render the band height is computed fresh; after it, the height actually
        // used for the band is reported.
        int band = lastBannerHeightPx > 0 ? lastBannerHeightPx : computeAdaptiveBannerHeightPx();
        return band + nativeBannerSystemBarInsetForAlignPx(activity, alignTop);
    }

    @Nullable
    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Null when no ad is loaded or its response has no loaded adapter; the four ad-source getters
     * below then return null.
     */
    @Nullable
    private AdapterResponseInfo loadedAdapter() {
        ResponseInfo info = currentAd != null ? currentAd.getResponseInfo() : null;
        return info != null ? info.getLoadedAdapterResponseInfo() : null;
    }

    @Nullable
    public String getAdSourceId() {
        AdapterResponseInfo a = loadedAdapter();
        return a != null ? a.getAdSourceId() : null;
    }

    @Nullable
    public String getAdSourceInstanceId() {
        AdapterResponseInfo a = loadedAdapter();
        return a != null ? a.getAdSourceInstanceId() : null;
    }

    @Nullable
    public String getAdSourceInstanceName() {
        AdapterResponseInfo a = loadedAdapter();
        return a != null ? a.getAdSourceInstanceName() : null;
    }

    @Nullable
    public String getAdSourceName() {
        AdapterResponseInfo a = loadedAdapter();
        return a != null ? a.getAdSourceName() : null;
    }

    @Nullable
    public String getMediationAdapterClassName() {
        ResponseInfo info = currentAd != null ? currentAd.getResponseInfo() : null;
        return info != null ? info.getMediationAdapterClassName() : null;
    }

    /**
     * Reads a string from the current ad's response extras; null when there is no ad, no response,
     * no extras or no such key.
     */
    @Nullable
    public String getMediationValueByKey(@NonNull String key) {
        ResponseInfo info = currentAd != null ? currentAd.getResponseInfo() : null;
        Bundle extras = info != null ? info.getResponseExtras() : null;
        return extras != null ? extras.getString(key) : null;
    }

    /** Height a native banner adds to the adaptive banner band (room for the media strip). */
    public static int nativeBannerAdaptiveHeightExtrasPx(@NonNull Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.native_banner_slot_height_extra_vertical);
    }

    /** The status bar (top) or navigation bar (bottom) inset under a band aligned to that edge. */
    public static int nativeBannerSystemBarInsetForAlignPx(@NonNull Activity activity, boolean alignTop) {
        // Null root insets, for instance while the decor view is not attached, give 0.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());
        if (insets == null) {
            return 0;
        }
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        return alignTop ? bars.top : bars.bottom;
    }

    /** Pads the overlay so the band clears the system bars on its edge and on the sides. */
    public static void applySystemBarInsetsPaddingToBannerOverlay(
            @NonNull FrameLayout overlay, @NonNull WindowInsetsCompat insets, boolean alignTop) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // The sides are always padded, but vertically only the aligned edge is: a top band under a
        // 63 px status bar gets top padding 63 and bottom padding 0.
        overlay.setPadding(bars.left, alignTop ? bars.top : 0, bars.right, alignTop ? 0 : bars.bottom);
    }
}
