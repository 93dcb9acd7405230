/*
 * Builds a full-screen rewarded native-ad card and fills it from a NativeAd. onCreateContent
 * builds the whole view tree. The top 55% is a media region with a bottom fade and a floating
 * reward pill. The lower 45% is an info panel with the icon, name, rating or advertiser line, body
 * and a gold call-to-action with a glow halo; these views are handed to the base class's asset
 * setters. bind copies ad fields into those views, chooses between the rating row and the
 * advertiser subtitle, and passes the ad to setNativeAd last. setReward may be called at any time,
 * because applyRewardTexts rewrites the pill and button labels from the shared reward fields once
 * both views exist.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.Locale;

public class RefinedRewardView extends RefinedFullscreenAdView {

    /**
     * Sets both the length of starViews and the upper clamp on filled stars in applyRating, so
     * changing it changes the row and the rounding limit together.
     */
    private static final int STAR_COUNT = 5;

    private MediaView mediaView;
    private ImageView iconView;
    private TextView appNameView;
    private LinearLayout ratingRowView;
    /** Made in onCreateContent, which the base constructor runs before field initializers. */
    private ImageView[] starViews;
    private TextView ratingTextView;
    private TextView advertiserSubtitleView;
    private TextView bodyView;
    private TextView rewardPillView;
    private Button ctaView;

    /**
     * Kept at zero or above by setReward; zero selects the labels that name no amount.
     */
    private int rewardAmount = 0;
    /**
     * setReward never leaves this empty, because a null or empty currency becomes "Coins".
     */
    private String rewardCurrency = "Coins";

    public RefinedRewardView(@NonNull Context context) {
        super(context);
    }

    public RefinedRewardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onCreateContent() {
        // Multiplies the raw float sizes below, e.g. the pill's elevation of density * 10f is 30
        // px at density 3.
        float density = getResources().getDisplayMetrics().density;

        // The whole card is a fixed vertical split:
        //   - top   part: full-bleed video preview on a dark backdrop
        //   - bottom part: info panel (icon, name, stars, body, prominent CTA)
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(root);

        // ===== MEDIA REGION =====
        // No outer padding / no rounded card corners — sharp rectangle that
        // fills the upper 55% of the screen.
        FrameLayout mediaRegion = new FrameLayout(getContext());
        mediaRegion.setClipChildren(true);
        mediaRegion.setBackgroundColor(0xFF0B0C14);
        // Height 0 with weight 0.55 pairs with the info panel's 0.45, so the two regions split the
        // root by ratio. For a 2000 px root, media gets 1100 px and the panel 900 px.
        LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.55f);
        mediaRegion.setLayoutParams(mediaParams);
        root.addView(mediaRegion);

        // MediaView — fills the region with CENTER_CROP (fills edge-to-edge,
        // crops the longer dim of the source if needed).
        mediaView = new MediaView(getContext());
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        mediaView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams mediaLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mediaRegion.addView(mediaView, mediaLp);

        // Bottom gradient over the media so the split with the info panel
        // below reads cleanly.
        View mediaBottomFade = new View(getContext());
        // The fade ends in 0xFF14151F, the same color set on the info panel background, so the
        // seam between the regions disappears; change both colors together.
        mediaBottomFade.setBackground(new HeroBottomSolidGradient());
        FrameLayout.LayoutParams fadeLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(80, density), Gravity.BOTTOM);
        mediaRegion.addView(mediaBottomFade, fadeLp);

        // Reward callout — floating gold badge anchored at the top
        rewardPillView = new TextView(getContext());
        rewardPillView.setTextColor(0xFF1C1F26);
        rewardPillView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        rewardPillView.setMaxLines(1);
        rewardPillView.setEllipsize(TextUtils.TruncateAt.END);
        rewardPillView.setIncludeFontPadding(false);
        rewardPillView.setGravity(Gravity.CENTER);
        // If creating the named family throws, the catch keeps the current typeface and only asks
        // for bold, so the pill still shows bold text.
        try {
            rewardPillView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        } catch (Throwable ignored) {
            rewardPillView.setTypeface(rewardPillView.getTypeface(), Typeface.BOLD);
        }
        int pillHeight = dp(40, density);
        // The radius is half the fixed 40-unit height, so the pill's ends are full semicircles;
        // the height is fixed in the layout params so the two stay matched.
        rewardPillView.setBackground(new GoldPillDrawable(density, pillHeight / 2f));
        rewardPillView.setPadding(dp(22, density), 0, dp(22, density), 0);
        FrameLayout.LayoutParams pillLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, pillHeight);
        // The width wraps the text, so the pill grows with the reward label; one line with end
        // ellipsis keeps long currencies from wrapping.
        pillLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        pillLp.topMargin = dp(58, density);
        rewardPillView.setLayoutParams(pillLp);
        rewardPillView.setElevation(density * 10f);
        mediaRegion.addView(rewardPillView);

        // ===== INFO PANEL =====
        // Solid backing that takes the lower 45% of the card. Everything
        // is centered horizontally.
        LinearLayout info = new LinearLayout(getContext());
        info.setOrientation(LinearLayout.VERTICAL);
        info.setGravity(Gravity.CENTER_HORIZONTAL);
        info.setBackgroundColor(0xFF14151F);
        // Let the CTA wrapper and its glow extend past the panel's padding
        // without clipping.
        info.setClipChildren(false);
        info.setClipToPadding(false);
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.45f);
        info.setLayoutParams(infoLp);
        info.setPadding(dp(28, density), dp(16, density), dp(28, density), dp(20, density));
        root.addView(info);

        // App icon — rounded square at the head of the info panel.
        FrameLayout iconFrame = new FrameLayout(getContext());
        int iconSize = dp(56, density);
        int iconCornerPx = dp(14, density);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconLp.gravity = Gravity.CENTER_HORIZONTAL;
        iconFrame.setLayoutParams(iconLp);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setColor(0xFF1E1F2B);
        iconBg.setCornerRadius(iconCornerPx);
        // Stroke width is density rounded to the nearest pixel, never below 1; e.g. density 2.75
        // gives (int) 3.25 = 3 px.
        iconBg.setStroke(Math.max(1, (int) (1f * density + 0.5f)), 0x1AFFFFFF);
        iconFrame.setBackground(iconBg);
        iconFrame.setElevation(density * 4f);
        // The outline uses the same corner radius as the background, so setClipToOutline below
        // trims the icon image to the rounded square and the elevation shadow follows that shape.
        iconFrame.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline out) {
                out.setRoundRect(0, 0, view.getWidth(), view.getHeight(), iconCornerPx);
            }
        });
        iconFrame.setClipToOutline(true);
        iconView = new ImageView(getContext());
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams iconImgLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        iconFrame.addView(iconView, iconImgLp);
        info.addView(iconFrame);

        // App name — centered, bold, prominent.
        appNameView = new TextView(getContext());
        appNameView.setTextColor(0xFFF2EFE8);
        appNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        appNameView.setMaxLines(1);
        appNameView.setEllipsize(TextUtils.TruncateAt.END);
        appNameView.setIncludeFontPadding(false);
        appNameView.setGravity(Gravity.CENTER);
        try {
            appNameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        } catch (Throwable ignored) {
            appNameView.setTypeface(appNameView.getTypeface(), Typeface.BOLD);
        }
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameLp.topMargin = dp(10, density);
        appNameView.setLayoutParams(nameLp);
        info.addView(appNameView);

        // Advertiser subtitle — fallback when store/star data is missing
        advertiserSubtitleView = new TextView(getContext());
        advertiserSubtitleView.setTextColor(0xFFB8BCC8);
        advertiserSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        advertiserSubtitleView.setMaxLines(1);
        advertiserSubtitleView.setEllipsize(TextUtils.TruncateAt.END);
        advertiserSubtitleView.setIncludeFontPadding(false);
        advertiserSubtitleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams adsubLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adsubLp.topMargin = dp(4, density);
        advertiserSubtitleView.setLayoutParams(adsubLp);
        // Starts hidden; bind shows it only when there is no rating or store data but an
        // advertiser is present.
        advertiserSubtitleView.setVisibility(View.GONE);
        info.addView(advertiserSubtitleView);

        // Stars + rating row — centered
        ratingRowView = new LinearLayout(getContext());
        ratingRowView.setOrientation(LinearLayout.HORIZONTAL);
        ratingRowView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ratingRowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ratingRowLp.topMargin = dp(6, density);
        ratingRowLp.gravity = Gravity.CENTER_HORIZONTAL;
        ratingRowView.setLayoutParams(ratingRowLp);
        // Also starts hidden; bind and applyRating decide when it becomes visible.
        ratingRowView.setVisibility(View.GONE);
        info.addView(ratingRowView);

        int starPxSize = dp(12, density);
        starViews = new ImageView[STAR_COUNT];
        for (int i = 0; i < STAR_COUNT; i++) {
            ImageView star = new ImageView(getContext());
            star.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams starLp = new LinearLayout.LayoutParams(starPxSize, starPxSize);
            // Only stars after the first get a start margin, so the gap sits between stars and not
            // before the row.
            if (i > 0) starLp.setMarginStart(dp(1, density));
            star.setLayoutParams(starLp);
            ratingRowView.addView(star);
            starViews[i] = star;
        }
        ratingTextView = new TextView(getContext());
        ratingTextView.setTextColor(0xFFB8BCC8);
        ratingTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        ratingTextView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams ratingTextLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ratingTextLp.setMarginStart(dp(6, density));
        ratingTextView.setLayoutParams(ratingTextLp);
        ratingRowView.addView(ratingTextView);

        // Ad body / description — centered, muted, two-line max
        bodyView = new TextView(getContext());
        bodyView.setTextColor(0xFFB8BCC8);
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        bodyView.setMaxLines(2);
        bodyView.setEllipsize(TextUtils.TruncateAt.END);
        bodyView.setIncludeFontPadding(false);
        bodyView.setGravity(Gravity.CENTER);
        // Adds a fixed pixel gap between the two body lines while leaving the line-height
        // multiplier at 1.
        bodyView.setLineSpacing(dp(2, density), 1.0f);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyLp.topMargin = dp(8, density);
        bodyLp.bottomMargin = dp(14, density);
        bodyView.setLayoutParams(bodyLp);
        info.addView(bodyView);

        // ===== CTA BUTTON =====
        // Gold pill at the bottom of the info panel.
        int ctaHeight = dp(52, density);
        int ctaHorizPad = dp(8, density);
        // Half the button height, so the button's clip outline has fully round ends matching its
        // gold pill background.
        int ctaCornerPx = ctaHeight / 2;
        // Wrap the CTA in a child frame that hosts a separate glow halo behind
        // the button.
        FrameLayout ctaWrap = new FrameLayout(getContext());
        ctaWrap.setClipChildren(false);
        ctaWrap.setClipToPadding(false);
        // The wrapper is ctaHeight plus 2 * ctaHorizPad tall, and its negative side margins reach
        // ctaHorizPad past the panel padding on each side. The button's wrapInset margins then
        // take that back: 52 + 16 - 16 = 52 tall, and the button spans exactly the panel's content
        // width. wrapInset and ctaHorizPad must stay equal for this to hold.
        LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ctaHeight + ctaHorizPad * 2);
        wrapLp.leftMargin = -ctaHorizPad;
        wrapLp.rightMargin = -ctaHorizPad;
        ctaWrap.setLayoutParams(wrapLp);
        info.addView(ctaWrap);

        // Soft glow halo behind the button.
        View ctaGlow = new View(getContext());
        // The glow's radius is half the wrapper's height, so the halo is a pill filling the whole
        // wrapper around the button.
        ctaGlow.setBackground(new GlowPillDrawable(0xFFD9A441, density, (ctaHeight + ctaHorizPad * 2) / 2f));
        FrameLayout.LayoutParams glowLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ctaWrap.addView(ctaGlow, glowLp);

        // Passing 0 as the default style attribute means the theme's button style is not applied,
        // so background, padding and text look come only from the calls below.
        ctaView = new Button(getContext(), null, 0);
        ctaView.setTextColor(0xFF1C1F26);
        ctaView.setAllCaps(false);
        ctaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        try {
            ctaView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        } catch (Throwable ignored) {
        }
        ctaView.setIncludeFontPadding(false);
        ctaView.setGravity(Gravity.CENTER);
        // Dropping the state list animator keeps the fixed elevation set below instead of any
        // press-driven elevation change.
        ctaView.setStateListAnimator(null);
        // A translucent black ripple drawn with the gold pill as content, sized to the button
        // height so the pill radius matches the outline radius.
        RippleDrawable ripple = new RippleDrawable(
                ColorStateList.valueOf(0x33000000), new GoldPillDrawable(density, ctaHeight / 2f), null);
        ctaView.setBackground(ripple);
        FrameLayout.LayoutParams ctaLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ctaHeight, Gravity.CENTER);
        int wrapInset = dp(8, density);
        ctaLp.setMargins(wrapInset, wrapInset, wrapInset, wrapInset);
        ctaView.setLayoutParams(ctaLp);
        ctaView.setPadding(dp(24, density), 0, dp(24, density), 0);
        ctaView.setElevation(density * 6f);
        ctaView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline out) {
                out.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ctaCornerPx);
            }
        });
        ctaView.setClipToOutline(true);
        // The callback comes from the base class; a click before one is set does nothing.
        ctaView.setOnClickListener(v -> {
            if (callback != null) callback.onCtaClicked();
        });
        ctaWrap.addView(ctaView);

        // Attention animation on the CTA and its glow.
        installCtaAttention(ctaView, ctaGlow);

        // These registrations hand the views to the base class. bind fills the same five views, so
        // a view replaced here must also be changed there.
        setMediaView(mediaView);
        setHeadlineView(appNameView);
        setIconView(iconView);
        setCallToActionView(ctaView);
        setBodyView(bodyView);

        // Gives the pill and button a label as soon as the views exist, before any setReward or
        // bind.
        applyRewardTexts();
    }

    /** Configure the reward callout. Defaults to "Coins" if currency is empty. */
    public RefinedRewardView setReward(int amount, @Nullable String currency) {
        // Negative amounts clamp to 0, e.g. setReward(-5, "Gems") shows "Watch ad for reward". The
        // method returns this so calls can be chained.
        this.rewardAmount = Math.max(0, amount);
        this.rewardCurrency = TextUtils.isEmpty(currency) ? "Coins" : currency;
        applyRewardTexts();
        return this;
    }

    @Override
    public void bind(@NonNull NativeAd nativeAd) {
        // A null headline becomes an empty string, so text from a previous bind does not remain.
        appNameView.setText(nativeAd.getHeadline() != null ? nativeAd.getHeadline() : "");

        Double starRating = nativeAd.getStarRating();
        String store = nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        // Either a positive rating or a non-empty store selects the rating row. A rating of 0 with
        // no store counts as no data and falls through to the advertiser check.
        boolean hasRatingData = (starRating != null && starRating > 0) || !TextUtils.isEmpty(store);

        if (hasRatingData) {
            applyRating(starRating, store);
            advertiserSubtitleView.setVisibility(View.GONE);
            // Clears the text as well as hiding it, so a later bind cannot show a stale
            // advertiser.
            advertiserSubtitleView.setText("");
        } else if (!TextUtils.isEmpty(advertiser)) {
            ratingRowView.setVisibility(View.GONE);
            // For advertiser "Acme" the subtitle reads "by Acme".
            advertiserSubtitleView.setText("by " + advertiser);
            advertiserSubtitleView.setVisibility(View.VISIBLE);
        } else {
            ratingRowView.setVisibility(View.GONE);
            advertiserSubtitleView.setVisibility(View.GONE);
        }

        String body = nativeAd.getBody();
        bodyView.setText(body != null ? body : "");
        // GONE also drops the body's top and bottom margins, so the button moves up when there is
        // no body text.
        bodyView.setVisibility(TextUtils.isEmpty(body) ? View.GONE : View.VISIBLE);

        if (nativeAd.getIcon() != null && nativeAd.getIcon().getDrawable() != null) {
            iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setImageDrawable(null);
            // INVISIBLE keeps the 56-unit icon slot, so the name and everything below do not
            // shift; the rounded frame background still shows.
            iconView.setVisibility(View.INVISIBLE);
        }

        // Labels are refreshed here because bind touches no other reward state.
        applyRewardTexts();

        // Last: hand the ad off to the base class.
        setNativeAd(nativeAd);
    }

    private void applyRewardTexts() {
        // setReward can run before onCreateContent has built these views; the call then does
        // nothing, and the call at the end of onCreateContent sets the labels later.
        if (rewardPillView == null || ctaView == null) return;
        if (rewardAmount > 0) {
            // With amount 50 and currency "Coins" the suffix is " 50 Coins", giving "Watch to earn
            // 50 Coins" on the pill and "▶  Watch Ad · Get 50 Coins" on the button.
            String amt = " " + rewardAmount + " " + rewardCurrency;
            rewardPillView.setText("Watch to earn" + amt);
            ctaView.setText("\u25B6  Watch Ad \u00B7 Get" + amt);
        } else {
            rewardPillView.setText("Watch ad for reward");
            ctaView.setText("\u25B6  Watch Ad");
        }
    }

    /** Vertical gradient that fades from a transparent top into the info-panel color. */
    static final class HeroBottomSolidGradient extends Drawable {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            // Empty bounds draw nothing and skip building the shader.
            if (bounds.width() <= 0 || bounds.height() <= 0) return;
            // The shader is rebuilt on every draw from the current bounds, so the fade always runs
            // top to bottom of the view even after a resize.
            paint.setShader(new LinearGradient(
                    bounds.left, bounds.top, bounds.left, bounds.bottom,
                    0x00000000, 0xFF14151F,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(bounds, paint);
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(@Nullable ColorFilter filter) { paint.setColorFilter(filter); }
        /**
         * Reported translucent because the top of the gradient is fully transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** Gold pill drawable with a thin stroke and a top highlight line. */
    static final class GoldPillDrawable extends Drawable {
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Both paths are reset and reused on each draw rather than allocated per frame.
         */
        private final Path shapePath = new Path();
        private final Path highlightPath = new Path();
        private final float density;
        private final float cornerRadius;

        GoldPillDrawable(float density, float cornerRadius) {
            this.density = density;
            this.cornerRadius = cornerRadius;
            strokePaint.setColor(0xFFB0832A);
            strokePaint.setStyle(Paint.Style.STROKE);
            // At least one pixel wide, so the outline stays visible at low densities.
            strokePaint.setStrokeWidth(Math.max(1f, 1f * density));
            highlightPaint.setColor(0x80FFFFFF);
            highlightPaint.setStyle(Paint.Style.STROKE);
            highlightPaint.setStrokeWidth(Math.max(1f, 1f * density));
            highlightPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect b = getBounds();
            if (b.width() <= 0 || b.height() <= 0) return;
            // Three stops give a lighter top, the mid gold at 55% of the height and a darker
            // bottom, spread over the current bounds.
            fillPaint.setShader(new LinearGradient(
                    b.left, b.top, b.left, b.bottom,
                    new int[]{0xFFEEB856, 0xFFD9A441, 0xFFC68F30},
                    new float[]{0f, 0.55f, 1f},
                    Shader.TileMode.CLAMP));
            shapePath.reset();
            shapePath.addRoundRect(b.left, b.top, b.right, b.bottom, cornerRadius, cornerRadius, Path.Direction.CW);
            // The same rounded path is filled first and then stroked, so the darker edge is drawn
            // over the gradient.
            canvas.drawPath(shapePath, fillPaint);
            canvas.drawPath(shapePath, strokePaint);
            highlightPath.reset();
            // The highlight runs along the top, inset 3 units, and stops short of the corner arcs.
            // With bounds 0 to 300 wide, radius 20 and density 2, it goes from x = 26 to x = 274
            // at y = 6.
            float inset = 3f * density;
            highlightPath.moveTo(b.left + cornerRadius + inset, b.top + inset);
            highlightPath.lineTo(b.right - cornerRadius - inset, b.top + inset);
            canvas.drawPath(highlightPath, highlightPaint);
        }

        /**
         * Alpha and color filter reach only the fill paint; the stroke and highlight keep their
         * own colors.
         */
        @Override public void setAlpha(int alpha) { fillPaint.setAlpha(alpha); }
        @Override public void setColorFilter(@Nullable ColorFilter filter) { fillPaint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * bind calls this only when it already found a positive rating or a store, but the method
     * repeats the check and hides the row itself if neither is present.
     */
    private void applyRating(@Nullable Double starRating, @Nullable String store) {
        boolean hasStars = starRating != null && starRating > 0;
        boolean hasStore = !TextUtils.isEmpty(store);
        if (!hasStars && !hasStore) {
            ratingRowView.setVisibility(View.GONE);
            return;
        }
        ratingRowView.setVisibility(View.VISIBLE);

        if (hasStars) {
            // Math.round gives a long, which is clamped to 0..STAR_COUNT before the cast; 4.4
            // gives 4, 4.5 gives 5 and 7.2 gives 5.
            int filledStars = (int) Math.max(0, Math.min(STAR_COUNT, Math.round(starRating)));
            // The two drawables are loaded once per call, and the same instance is set on every
            // star that shows it.
            Drawable filled = ContextCompat.getDrawable(getContext(), R.drawable.refined_banner_star_filled);
            Drawable empty = ContextCompat.getDrawable(getContext(), R.drawable.refined_banner_star_empty);
            for (int i = 0; i < STAR_COUNT; i++) {
                starViews[i].setVisibility(View.VISIBLE);
                starViews[i].setImageDrawable(i < filledStars ? filled : empty);
            }
        } else {
            // With a store but no rating, all stars are hidden and the row shows only the store
            // text.
            for (int i = 0; i < STAR_COUNT; i++) {
                starViews[i].setVisibility(View.GONE);
            }
        }

        // Builds the rating in the light color, then " · " only when a rating came first, then the
        // store in the muted color. Rating 4.0 with a store gives "4 · " followed by the store
        // name.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (hasStars) {
            int start = sb.length();
            sb.append(formatRating(starRating));
            sb.setSpan(new ForegroundColorSpan(0xFFF2EFE8), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (hasStore) {
            if (sb.length() > 0) sb.append(" · ");
            int start = sb.length();
            sb.append(store);
            sb.setSpan(new ForegroundColorSpan(0xFFB8BCC8), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ratingTextView.setText(sb);
    }

    private static String formatRating(double rating) {
        // Ratings within 0.05 of a whole number show as an integer: 4.96 gives "5", but 4.94 gives
        // "4.9" and 4.3 gives "4.3". Locale.US keeps a dot as the decimal separator whatever the
        // device locale.
        if (Math.abs(rating - Math.round(rating)) < 0.05) {
            return String.valueOf((int) Math.round(rating));
        }
        return String.format(Locale.US, "%.1f", rating);
    }
}
