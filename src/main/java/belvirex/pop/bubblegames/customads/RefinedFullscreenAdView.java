/*
 * Provides an abstract full-screen native ad frame. Each constructor makes a NativeAdView that
 * fills the frame, asks the subclass to build content in onCreateContent, and then lays an
 * AdChoices slot, an "Ad" chip and a close button with a countdown twin over it. Every later
 * addView with a view other than that NativeAdView is redirected into it, so content and overlays
 * all live inside it. startCountdown hides the close button behind a ticking number until
 * endCountdown swaps them back and notifies the listener. While attached, an optional loop wobbles
 * and pulses two views registered with installCtaAttention.
 */
package belvirex.pop.bubblegames.customads;

import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.nativead.AdChoicesView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Dark theme = nền tối + chữ trắng.
 * Light theme = nền sáng + chữ tối, thêm viền đen/xám nhẹ.
 * Cross close: 2 đường chéo.
 */
public abstract class RefinedFullscreenAdView extends FrameLayout {

    /**
     * Palette shared with subclasses. In this class COLOR_BG_TOP colours the dark root background,
     * and several others feed the resolve methods or drawable defaults.
     */
    protected static final int COLOR_BG_TOP = 0xFF14151F;
    protected static final int COLOR_BG_BOTTOM = 0xFF0B0C14;

    protected static final int COLOR_PANEL = 0xFF161826;

    protected static final int COLOR_ACCENT_GOLD = 0xFFD9A441;
    protected static final int COLOR_ACCENT_GOLD_DARK = 0xFFB0832A;

    protected static final int COLOR_ACCENT_EMERALD = 0xFF2E5A4E;
    protected static final int COLOR_ACCENT_EMERALD_LIGHT = 0xFF3F7B67;
    protected static final int COLOR_ACCENT_EMERALD_DARK = 0xFF1E3D34;
    protected static final int COLOR_ACCENT_EMERALD_NUMBER = 0xFF58A185;

    protected static final int COLOR_HEADLINE = 0xFFF2EFE8;
    protected static final int COLOR_BODY = 0xFFB8BCC8;
    protected static final int COLOR_MUTED = 0xFF6E7382;

    protected static final int COLOR_CTA_PRIMARY_FILL = 0xFFF1ECE0;
    protected static final int COLOR_CTA_PRIMARY_TEXT = 0xFF14151F;
    protected static final int COLOR_CTA_PRIMARY_RIPPLE = 0x33000000;

    protected static final int COLOR_HAIRLINE = 0x22FFFFFF;

    /**
     * Dark-theme close circle fill and outline. They are also the defaults of the short
     * CloseDrawable and CircleBgOnly constructors.
     */
    protected static final int COLOR_CLOSE_BG = 0x66000000;
    protected static final int COLOR_CLOSE_STROKE = 0x66FFFFFF;
    protected static final int COLOR_STAR_EMPTY_TINT = 0x33FFFFFF;

    /**
     * Side of the close button and of the countdown circle in dp before scaling.
     * applyCloseButtonSize multiplies it by closeScalePercent.
     */
    private static final int CLOSE_BASE_SIZE_DP = 26;

    /**
     * Receives close clicks. When it is null, taps on the close button do nothing.
     */
    @Nullable
    protected Callback callback;

    /**
     * Created in every constructor before any other child. The addView overrides route every other
     * child into it, so asset views and overlays all sit inside this NativeAdView.
     */
    @NonNull
    protected final NativeAdView nativeAdView;

    /**
     * All three are built during construction, so startCountdown and endCountdown can use the
     * close and countdown views without null checks once a constructor has returned.
     */
    protected ImageView closeButtonView;
    protected TextView countdownTextView;
    protected TextView adLabelView;

    protected AdChoicesView adChoicesView;

    /**
     * Percent of the base close size. setCloseButtonScalePercent keeps it in 50..300, and it stays
     * 100 until that setter is called.
     */
    private int closeScalePercent = 100;
    /**
     * Read by onAttachedToWindow to decide whether the attention loop starts. Changed by
     * setAttentionAnimationEnabled.
     */
    private boolean attentionEnabled = true;

    /**
     * Timer of the current countdown. cancelCountdown nulls it, so a new countdown never runs
     * alongside an older one.
     */
    @Nullable
    private CountDownTimer countDownTimer;

    /**
     * Listener from the latest startCountdown call. It is kept after the countdown ends, so a
     * later direct endCountdown call notifies it again.
     */
    @Nullable
    private CountdownListener countdownListener;

    /**
     * The running shake-and-glow set, or null when nothing is animating.
     */
    @Nullable
    private AnimatorSet attentionAnimatorSet;

    /**
     * The loop starts only when both this and glowAttentionView have been set through
     * installCtaAttention.
     */
    @Nullable
    private View ctaAttentionView;

    @Nullable
    private View glowAttentionView;

    /**
     * false = dark theme
     * true  = light theme
     */
    private boolean useLightTheme =false;

    /**
     * User-action listener. onCloseClicked is invoked from the close button's click handler.
     */
    public interface Callback {
        void onCtaClicked();
        void onCloseClicked();
    }

    /**
     * Notified by endCountdown, whether the timer ran out, the caller ended it, or the requested
     * seconds were zero or less.
     */
    public interface CountdownListener {
        void onCountdownEnd();
    }

    /**
     * The NativeAdView is attached before initBaseFrame runs, so onCreateContent already finds it
     * in place. The theme stays dark with this constructor.
     */
    public RefinedFullscreenAdView(@NonNull Context context) {
        super(context);
        nativeAdView = new NativeAdView(context);
        attachInternalNativeAdView();
        initBaseFrame();
    }

    /**
     * Same setup as the single-argument constructor. attrs go to FrameLayout but do not affect the
     * theme, which stays dark.
     */
    public RefinedFullscreenAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        nativeAdView = new NativeAdView(context);
        attachInternalNativeAdView();
        initBaseFrame();
    }

    /**
     * Constructor phụ để subclass có thể chọn light/dark theme ngay từ đầu.
     */
    protected RefinedFullscreenAdView(@NonNull Context context, boolean useLightTheme) {
        super(context);
        // The flag is set before initBaseFrame, so the background and overlay colours picked by
        // the resolve methods already match the chosen theme.
        this.useLightTheme = useLightTheme;
        nativeAdView = new NativeAdView(context);
        attachInternalNativeAdView();
        initBaseFrame();
    }

    /**
     * Goes straight to super.addView, which makes the NativeAdView a direct child filling the
     * frame. The addView overrides would reach the same call anyway, because shouldDelegateAddView
     * rejects this view.
     */
    private void attachInternalNativeAdView() {
        nativeAdView.setClipChildren(true);
        nativeAdView.setClipToPadding(false);
        super.addView(nativeAdView, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        ));
    }

    /**
     * Runs once from each constructor in this order: background, subclass content, then the three
     * overlays. The overlays are therefore added after the content, and their 20dp elevation lifts
     * them further. onCreateContent runs before the subclass constructor body, so subclass field
     * initializers have not run yet when it is called.
     */
    private void initBaseFrame() {
        setBackgroundColor(resolveRootBgColor());
        setClipChildren(true);
        setClipToPadding(false);

        onCreateContent();
        addAdChoicesOverlay();
        addAdLabelOverlay();
        addCloseOverlay();
    }

    /**
     * Called from inside the base constructor. Implementations build their views and add them with
     * addView, which places them inside the NativeAdView.
     */
    protected abstract void onCreateContent();

    protected boolean isUsingLightTheme() {
        return useLightTheme;
    }

    /**
     * The resolve methods are read only while the frame and overlays are built during
     * construction, so the theme is fixed for the life of the view.
     */
    private int resolveRootBgColor() {
        return useLightTheme ? 0xFFFAF8F3 : COLOR_BG_TOP;
    }

    private int resolveAdChipBgColor() {
        return useLightTheme ? 0xDDFFFFFF : 0xAA000000;
    }

    private int resolveAdChipStrokeColor() {
        return useLightTheme ? 0x55000000 : 0x55FFFFFF;
    }

    private int resolveAdChipTextColor() {
        return useLightTheme ? COLOR_CTA_PRIMARY_TEXT : 0xFFFFFFFF;
    }

    private int resolveCloseBgColor() {
        return useLightTheme ? 0x33FFFFFF : COLOR_CLOSE_BG;
    }

    private int resolveCloseStrokeColor() {
        return useLightTheme ? 0x55000000 : COLOR_CLOSE_STROKE;
    }

    private int resolveCloseIconColor() {
        return useLightTheme ? COLOR_CTA_PRIMARY_TEXT : 0xFFFFFFFF;
    }

    /**
     * Places a 16dp AdChoices slot 14dp from the top-start corner. addView routes it into the
     * NativeAdView, and setAdChoicesView registers it there as the AdChoices container.
     */
    private void addAdChoicesOverlay() {
        float density = getResources().getDisplayMetrics().density;
        int safeMargin = dp(14, density);

        adChoicesView = new AdChoicesView(getContext());

        LayoutParams params = new LayoutParams(
                dp(16, density),
                dp(16, density),
                Gravity.TOP | Gravity.START
        );
        params.topMargin = safeMargin;
        params.leftMargin = safeMargin;
        adChoicesView.setLayoutParams(params);
        adChoicesView.setElevation(20f * density);

        addView(adChoicesView);

        setAdChoicesView(adChoicesView);
    }

    /**
     * Builds a small rounded "Ad" chip just after the AdChoices slot. That slot ends at 14 + 16 =
     * 30dp, so the 34dp left margin leaves a 4dp gap.
     */
    private void addAdLabelOverlay() {
        float density = getResources().getDisplayMetrics().density;

        adLabelView = new TextView(getContext());
        adLabelView.setText("Ad");
        adLabelView.setTextColor(resolveAdChipTextColor());
        adLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
        adLabelView.setAllCaps(true);
        adLabelView.setGravity(Gravity.CENTER);
        adLabelView.setIncludeFontPadding(false);
        // Any failure while creating the typeface is swallowed, and the default font stays.
        try {
            adLabelView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        } catch (Throwable ignored) {
        }
        adLabelView.setBackground(new AdLabelChipDrawable(
                density,
                resolveAdChipBgColor(),
                resolveAdChipStrokeColor()
        ));
        // Padding and minimum sizes keep the chip at least 20 by 14dp even for a short label; at
        // density 2 that is 40 by 28px.
        adLabelView.setPadding(dp(5, density), dp(1, density), dp(5, density), dp(1, density));
        adLabelView.setMinWidth(dp(20, density));
        adLabelView.setMinHeight(dp(14, density));

        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START
        );
        params.leftMargin = dp(34, density);
        params.topMargin = dp(13, density);
        adLabelView.setLayoutParams(params);
        adLabelView.setElevation(20f * density);
        // Neither clickable nor focusable, so the chip does not take taps, while accessibility
        // still announces it.
        adLabelView.setClickable(false);
        adLabelView.setFocusable(false);
        adLabelView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        adLabelView.setContentDescription("Ad");

        addView(adLabelView);
    }

    /**
     * Builds two views with the same size, top-end gravity and margins: the close button and the
     * countdown circle. They cover the same spot, so only one is meant to show. The countdown
     * starts INVISIBLE, and startCountdown and endCountdown swap the two.
     */
    private void addCloseOverlay() {
        float density = getResources().getDisplayMetrics().density;
        int safeMargin = dp(14, density);

        int closeBg = resolveCloseBgColor();
        int closeStroke = resolveCloseStrokeColor();
        int closeIcon = resolveCloseIconColor();

        closeButtonView = new ImageView(getContext());
        closeButtonView.setImageDrawable(new CloseDrawable(density, closeBg, closeStroke, closeIcon));
        closeButtonView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        closeButtonView.setContentDescription("Close");

        LayoutParams params = new LayoutParams(
                dp(CLOSE_BASE_SIZE_DP, density),
                dp(CLOSE_BASE_SIZE_DP, density),
                Gravity.TOP | Gravity.END
        );
        params.topMargin = safeMargin;
        params.rightMargin = safeMargin;
        closeButtonView.setLayoutParams(params);
        closeButtonView.setElevation(20f * density);

        // The click is forwarded only when a callback is set; the frame itself does nothing else
        // on close.
        closeButtonView.setOnClickListener(v -> {
            if (callback != null) callback.onCloseClicked();
        });

        addView(closeButtonView);

        countdownTextView = new TextView(getContext());
        // The number uses the close icon colour, so it matches the cross it temporarily replaces.
        countdownTextView.setTextColor(closeIcon);
        countdownTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        countdownTextView.setGravity(Gravity.CENTER);
        countdownTextView.setIncludeFontPadding(false);
        try {
            countdownTextView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        } catch (Throwable ignored) {
        }
        // CircleBgOnly paints the same circle without the cross, giving the number the same
        // backdrop.
        countdownTextView.setBackground(new CloseDrawable.CircleBgOnly(
                density,
                closeBg,
                closeStroke
        ));

        LayoutParams countdownParams = new LayoutParams(
                dp(CLOSE_BASE_SIZE_DP, density),
                dp(CLOSE_BASE_SIZE_DP, density),
                Gravity.TOP | Gravity.END
        );
        countdownParams.topMargin = safeMargin;
        countdownParams.rightMargin = safeMargin;
        countdownTextView.setLayoutParams(countdownParams);
        countdownTextView.setElevation(20f * density);
        countdownTextView.setVisibility(INVISIBLE);

        addView(countdownTextView);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop and the timer before detaching. A countdown cut short here leaves the
        // number shown and the close button hidden, and its listener is not called.
        stopAttentionAnimation();
        cancelCountdown();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        // Restarts the loop on every attach while enabled. startAttentionAnimationIfPossible
        // returns early until both attention views are installed.
        super.onAttachedToWindow();
        if (attentionEnabled) {
            startAttentionAnimationIfPossible();
        }
    }

    /**
     * Each addView overload sends any non-null child other than the NativeAdView into that
     * NativeAdView with the same arguments. This lets subclass code and the overlay builders call
     * addView as on a plain FrameLayout. A null child goes to FrameLayout unchanged.
     */
    @Override
    public void addView(View child) {
        if (shouldDelegateAddView(child)) {
            nativeAdView.addView(child);
            return;
        }
        super.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        if (shouldDelegateAddView(child)) {
            nativeAdView.addView(child, index);
            return;
        }
        super.addView(child, index);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (shouldDelegateAddView(child)) {
            nativeAdView.addView(child, params);
            return;
        }
        super.addView(child, params);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (shouldDelegateAddView(child)) {
            nativeAdView.addView(child, index, params);
            return;
        }
        super.addView(child, index, params);
    }

    @Override
    public void addView(View child, int width, int height) {
        if (shouldDelegateAddView(child)) {
            nativeAdView.addView(child, width, height);
            return;
        }
        super.addView(child, width, height);
    }

    /**
     * True for any non-null view other than the wrapped NativeAdView; that exception keeps the
     * NativeAdView from being added into itself.
     */
    private boolean shouldDelegateAddView(@Nullable View child) {
        return child != null && child != nativeAdView;
    }

    /**
     * Stores the flag and applies it at once only while attached; when detached, the next
     * onAttachedToWindow honours it. Returns this for chaining.
     */
    public RefinedFullscreenAdView setAttentionAnimationEnabled(boolean enabled) {
        this.attentionEnabled = enabled;
        if (isAttachedToWindow()) {
            if (enabled) {
                startAttentionAnimationIfPossible();
            } else {
                stopAttentionAnimation();
            }
        }
        return this;
    }

    /**
     * Only records the two views. The loop begins on the next attach, or on
     * setAttentionAnimationEnabled(true) while attached, so installing them from onCreateContent
     * lets the first attach start it.
     */
    protected void installCtaAttention(@NonNull View ctaView, @NonNull View glowView) {
        this.ctaAttentionView = ctaView;
        this.glowAttentionView = glowView;
    }

    /**
     * Both views are required. Any running set is stopped first, so repeated attaches or enable
     * calls never leave two sets animating the same properties.
     */
    private void startAttentionAnimationIfPossible() {
        if (ctaAttentionView == null || glowAttentionView == null) {
            return;
        }

        stopAttentionAnimation();

        // Rotation wobbles through -3, 3 and -2 degrees within the first 0.16 of each cycle's
        // interpolated fraction, then holds at 0. With the accelerate-decelerate curve that 0.16
        // is reached after about a quarter of the 3500ms, roughly 0.9s. Scale rises to 1.03 and
        // back across the whole cycle.
        ObjectAnimator shakeAnimator = ObjectAnimator.ofPropertyValuesHolder(
                ctaAttentionView,
                PropertyValuesHolder.ofKeyframe(
                        View.ROTATION,
                        Keyframe.ofFloat(0.00f, 0f),
                        Keyframe.ofFloat(0.04f, -3f),
                        Keyframe.ofFloat(0.08f, 3f),
                        Keyframe.ofFloat(0.12f, -2f),
                        Keyframe.ofFloat(0.16f, 0f),
                        Keyframe.ofFloat(1f, 0f)
                ),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.03f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.03f, 1f)
        );
        shakeAnimator.setDuration(3500L);
        shakeAnimator.setRepeatCount(ValueAnimator.INFINITE);
        shakeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        // Glow alpha runs 0.35 to 1 and back every 2500ms. Because this period differs from the
        // 3500ms shake, the glow and the shake drift in and out of step.
        ObjectAnimator glowAnimator = ObjectAnimator.ofFloat(
                glowAttentionView,
                View.ALPHA,
                0.35f, 1f, 0.35f
        );
        glowAnimator.setDuration(2500L);
        glowAnimator.setRepeatCount(ValueAnimator.INFINITE);
        glowAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        attentionAnimatorSet = new AnimatorSet();
        // Both children repeat infinitely, so the set never ends by itself and runs until
        // stopAttentionAnimation cancels it.
        attentionAnimatorSet.playTogether(shakeAnimator, glowAnimator);
        attentionAnimatorSet.start();
    }

    /**
     * Cancelling leaves properties wherever the animators stopped, so rotation, scale and alpha
     * are reset to their rest values afterwards. Does nothing harmful when no set is running.
     */
    private void stopAttentionAnimation() {
        if (attentionAnimatorSet != null) {
            attentionAnimatorSet.cancel();
            attentionAnimatorSet = null;
        }

        if (ctaAttentionView != null) {
            ctaAttentionView.setRotation(0f);
            ctaAttentionView.setScaleX(1f);
            ctaAttentionView.setScaleY(1f);
        }

        if (glowAttentionView != null) {
            glowAttentionView.setAlpha(1f);
        }
    }

    public RefinedFullscreenAdView setCallback(@Nullable Callback callback) {
        this.callback = callback;
        return this;
    }

    public RefinedFullscreenAdView setAdLabelText(@Nullable CharSequence text) {
        // Null or empty text is ignored and the current label stays.
        if (adLabelView != null && text != null && text.length() > 0) {
            adLabelView.setText(text);
        }
        return this;
    }

    public RefinedFullscreenAdView setCloseButtonScalePercent(int scalePercent) {
        // Clamps to 50..300 percent, so 400 becomes 300 and 10 becomes 50, then resizes at once.
        closeScalePercent = Math.max(50, Math.min(300, scalePercent));
        applyCloseButtonSize();
        return this;
    }

    /**
     * Scales the 26dp base with integer math and applies the size to both the close button and the
     * countdown circle, so they keep covering the same spot. At density 2 the base is 52px, and
     * 150% gives 78px with 19.5sp text. The text never drops below 10sp: 50% would give 6.5sp and
     * is raised to 10.
     */
    private void applyCloseButtonSize() {
        if (closeButtonView == null) {
            return;
        }

        float density = getResources().getDisplayMetrics().density;
        int baseSizePx = dp(CLOSE_BASE_SIZE_DP, density);
        int newSizePx = Math.max(1, baseSizePx * closeScalePercent / 100);

        ViewGroup.LayoutParams closeParams = closeButtonView.getLayoutParams();
        closeParams.width = newSizePx;
        closeParams.height = newSizePx;
        closeButtonView.setLayoutParams(closeParams);

        if (countdownTextView != null) {
            ViewGroup.LayoutParams countdownParams = countdownTextView.getLayoutParams();
            countdownParams.width = newSizePx;
            countdownParams.height = newSizePx;
            countdownTextView.setLayoutParams(countdownParams);

            float textSize = Math.max(10f, 13f * closeScalePercent / 100f);
            countdownTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
    }

    public void startCountdown(int seconds, @Nullable CountdownListener listener) {
        // Cancels any earlier timer and replaces the listener first, so a restart discards the old
        // countdown. Zero or negative seconds end at once and call the listener synchronously.
        cancelCountdown();
        this.countdownListener = listener;

        if (seconds <= 0) {
            endCountdown();
            return;
        }

        closeButtonView.setVisibility(INVISIBLE);
        countdownTextView.setText(String.valueOf(seconds));
        countdownTextView.setVisibility(VISIBLE);

        // Ticks every second for seconds * 1000 ms. The long multiply keeps large second counts
        // from overflowing int.
        countDownTimer = new CountDownTimer(seconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds to the nearest second, because the remaining time is rarely an exact
                // multiple of 1000. For example, 2987ms shows 3, while 4ms gives 0, which is shown
                // as blank rather than "0".
                int remainingSeconds = (int) ((millisUntilFinished + 500L) / 1000L);
                if (remainingSeconds <= 0) {
                    countdownTextView.setText("");
                } else {
                    countdownTextView.setText(String.valueOf(remainingSeconds));
                }
            }

            @Override
            public void onFinish() {
                // Natural expiry reuses endCountdown, so it gets the same view swap and listener
                // call as a manual end.
                endCountdown();
            }
        }.start();
    }

    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Public so callers can end early. Each call cancels the timer, shows the close button and
     * calls the stored listener, even when no countdown is running.
     */
    public void endCountdown() {
        cancelCountdown();
        countdownTextView.setVisibility(INVISIBLE);
        closeButtonView.setVisibility(VISIBLE);
        if (countdownListener != null) {
            countdownListener.onCountdownEnd();
        }
    }

    /**
     * Implementations fill their asset views from the ad; the setters below register those views
     * with the NativeAdView.
     */
    public abstract void bind(@NonNull NativeAd nativeAd);

    public void setNativeAd(@NonNull NativeAd nativeAd) {
        // Hands the ad to the wrapped NativeAdView, which works with the views registered through
        // the setters below.
        nativeAdView.setNativeAd(nativeAd);
    }

    /**
     * Each of these setters registers a view for one asset role on the wrapped NativeAdView and
     * passes null through as given.
     */
    public void setAdChoicesView(@Nullable AdChoicesView view) {
        nativeAdView.setAdChoicesView(view);
    }

    public void setAdvertiserView(@Nullable View view) {
        nativeAdView.setAdvertiserView(view);
    }

    public void setBodyView(@Nullable View view) {
        nativeAdView.setBodyView(view);
    }

    public void setCallToActionView(@Nullable View view) {
        nativeAdView.setCallToActionView(view);
    }

    public void setHeadlineView(@Nullable View view) {
        nativeAdView.setHeadlineView(view);
    }

    public void setIconView(@Nullable View view) {
        nativeAdView.setIconView(view);
    }

    public void setMediaView(@Nullable MediaView view) {
        nativeAdView.setMediaView(view);
    }

    public void setPriceView(@Nullable View view) {
        nativeAdView.setPriceView(view);
    }

    public void setStarRatingView(@Nullable View view) {
        nativeAdView.setStarRatingView(view);
    }

    public void setStoreView(@Nullable View view) {
        nativeAdView.setStoreView(view);
    }

    /**
     * Converts dp to px, rounding half up and never returning less than 1. For example, dp(14,
     * 2.625) is 36.75 + 0.5 = 37.25, truncated to 37, and dp(0, 3) gives 1.
     */
    protected static int dp(float dp, float density) {
        return Math.max(1, (int) (dp * density + 0.5f));
    }

    /**
     * Paints a filled circle with a 1dp outline and two diagonal strokes forming an X, all centred
     * in its bounds.
     */
    static final class CloseDrawable extends Drawable {

        private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;

        /**
         * Same circle and outline as CloseDrawable without the cross; it sits behind the countdown
         * number.
         */
        static final class CircleBgOnly extends Drawable {

            private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final float density;

            CircleBgOnly(float density) {
                this(density, COLOR_CLOSE_BG, COLOR_CLOSE_STROKE);
            }

            CircleBgOnly(float density, int bgColor, int strokeColor) {
                this.density = density;

                bgPaint.setColor(bgColor);
                bgPaint.setStyle(Paint.Style.FILL);

                strokePaint.setColor(strokeColor);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(1f * density);
            }

            @Override
            public void draw(@NonNull Canvas canvas) {
                Rect bounds = getBounds();
                if (bounds.width() <= 0 || bounds.height() <= 0) return;

                float cx = bounds.exactCenterX();
                float cy = bounds.exactCenterY();
                // Takes 1dp off the half-size so the 1dp outline, centred on the radius, stays
                // inside the bounds.
                float radius = (Math.min(bounds.width(), bounds.height()) / 2f) - (1f * density);

                canvas.drawCircle(cx, cy, radius, bgPaint);
                canvas.drawCircle(cx, cy, radius, strokePaint);
            }

            @Override
            public void setAlpha(int alpha) {
                bgPaint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(@Nullable ColorFilter colorFilter) {
                bgPaint.setColorFilter(colorFilter);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        }

        /**
         * Defaults to the dark-theme close colours with a white cross.
         */
        CloseDrawable(float density) {
            this(density, COLOR_CLOSE_BG, COLOR_CLOSE_STROKE, 0xFFFFFFFF);
        }

        CloseDrawable(float density, int bgColor, int strokeColor, int crossColor) {
            this.density = density;

            bgPaint.setColor(bgColor);
            bgPaint.setStyle(Paint.Style.FILL);

            strokePaint.setColor(strokeColor);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(1f * density);

            crossPaint.setColor(crossColor);
            crossPaint.setStyle(Paint.Style.STROKE);
            // The cross stroke is 1.6dp but at least 1px, with round caps.
            crossPaint.setStrokeWidth(Math.max(1f, 1.6f * density));
            crossPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.width() <= 0 || bounds.height() <= 0) return;

            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            float radius = (Math.min(bounds.width(), bounds.height()) / 2f) - (1f * density);

            canvas.drawCircle(cx, cy, radius, bgPaint);
            canvas.drawCircle(cx, cy, radius, strokePaint);

            // Each arm reaches 38% of the radius from the centre on both axes. A 52px button at
            // density 2 has radius 26 - 2 = 24px, so the X spans -9.12 to +9.12px around the
            // centre.
            float half = radius * 0.38f;
            canvas.drawLine(cx - half, cy - half, cx + half, cy + half, crossPaint);
            canvas.drawLine(cx - half, cy + half, cx + half, cy - half, crossPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            bgPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            bgPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Rounded rectangle with 3dp corners that fills its bounds, outlined by a stroke at least 1px
     * thick.
     */
    static final class AdLabelChipDrawable extends Drawable {

        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;

        AdLabelChipDrawable(float density) {
            this(density, 0xAA000000, 0x55FFFFFF);
        }

        AdLabelChipDrawable(float density, int fillColor, int strokeColor) {
            this.density = density;
            fillPaint.setColor(fillColor);
            fillPaint.setStyle(Paint.Style.FILL);

            strokePaint.setColor(strokeColor);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(Math.max(1f, 0.8f * density));
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.width() <= 0 || bounds.height() <= 0) return;

            float radius = 3f * density;
            // Fill first, then the outline on the same rectangle, so the stroke stays visible over
            // the fill.
            canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, radius, radius, fillPaint);
            canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, radius, radius, strokePaint);
        }

        @Override
        public void setAlpha(int alpha) {
            fillPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            fillPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Paints three stacked rounded rectangles in one colour, each inset 4dp further than the last,
     * so the centre builds up more opacity than the edges.
     */
    public static final class GlowPillDrawable extends Drawable {
        private final int color;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;
        private final float cornerRadius;

        public GlowPillDrawable(int color, float density, float cornerRadius) {
            this.color = color;
            this.density = density;
            this.cornerRadius = cornerRadius;
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            android.graphics.Rect bounds = getBounds();
            if (bounds.width() <= 0 || bounds.height() <= 0) return;

            // Each layer keeps the colour's RGB and replaces its alpha byte with 0x19, 0x33 and
            // 0x59 in turn; any alpha in the passed colour is discarded. The layers overlap, so
            // the innermost area, covered three times, is the most opaque.
            drawLayer(canvas, bounds, (int)(0x19 << 24) | (color & 0xFFFFFF), 0f, 0f);
            drawLayer(canvas, bounds, (int)(0x33 << 24) | (color & 0xFFFFFF), 4f * density, 4f * density);
            drawLayer(canvas, bounds, (int)(0x59 << 24) | (color & 0xFFFFFF), 8f * density, 8f * density);
        }

        /**
         * Reuses the single paint by resetting its colour for each layer. The inset shrinks both
         * sides, and every layer uses the same corner radius.
         */
        private void drawLayer(Canvas canvas, android.graphics.Rect bounds, int fillColor, float insetX, float insetY) {
            paint.setColor(fillColor);
            canvas.drawRoundRect(
                    bounds.left + insetX,
                    bounds.top + insetY,
                    bounds.right - insetX,
                    bounds.bottom - insetY,
                    cornerRadius,
                    cornerRadius,
                    paint
            );
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(@Nullable android.graphics.ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
