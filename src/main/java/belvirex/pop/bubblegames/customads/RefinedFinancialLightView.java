package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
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

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * RefinedFinancialLightView — light-mode FINANCE refined template.
 *
 * <p>Builds its own view tree in {@link #onCreateContent()}: an icon + app
 * name header, an optional {@link MediaView} card, a large hero number with a
 * caption, a trust line and a glowing navy CTA pill. {@link #bind(NativeAd)}
 * fills the hero number from {@code setHighlightNumber}, then
 * {@code ad.getPrice()}, then the ad headline, and shows the media card only
 * when {@code ad.getMediaContent()} has a main image or video.
 */
public class RefinedFinancialLightView extends RefinedFullscreenAdView {

    // ── Palette (Light FINANCE) ──────────────────────────────────────────
    private static final int COLOR_LIGHT_BG          = 0xFFFAF8F3; // ivory base
    private static final int COLOR_LIGHT_NAVY        = 0xFF0A2540; // deep navy ink
    private static final int COLOR_LIGHT_HEADLINE    = 0xFF14151F; // near-black
    private static final int COLOR_LIGHT_MUTED       = 0xFF8A8F9B; // quiet grey
    private static final int COLOR_LIGHT_BODY        = 0xFF5A5E6B; // body grey

    // CTA fill family
    private static final int COLOR_LIGHT_NAVY_DARK   = 0xFF06182C;            // ink stroke
    private static final int COLOR_LIGHT_CTA_RIPPLE  = 0x33FFFFFF;            // pressed overlay (translucent white over navy)

    // Icon plate & media card
    private static final int COLOR_LIGHT_ICON_PLATE  = 0xFFFFFFFF;             // pure white plate
    private static final int COLOR_LIGHT_ICON_STROKE = 0x22000000;             // hairline border
    private static final int COLOR_LIGHT_MEDIA_STROKE= 0x22000000;
    private static final CharSequence DEFAULT_TRUST_LINE = "FDIC Insured \u00b7 256-bit SSL \u00b7 24/7 Support";

    /**
     * Optional bespoke big-number hero pair set by the caller. Wins over the
     * SDK {@code ad.getPrice()} and headline fallbacks.
     */
    @Nullable private CharSequence customNumberPrimary;
    @Nullable private CharSequence customNumberSubtitle;

    /** Optional override for the trust line — defaults to a generic credibility string. */
    @Nullable private CharSequence customTrustLine;

    private TextView appNameView;
    /** Brand/subtitle line beneath the hero headline — binds advertiser, falls back to store. */
    private TextView advertiserSubtitleView;
    private TextView numberView;
    private TextView numberSubtitleView;
    private TextView trustLineView;
    private ImageView iconView;
    private Button ctaView;
    private FrameLayout mediaCardView;
    private MediaView mediaView;

    public RefinedFinancialLightView(@NonNull Context context) {
        super(context, true);
    }

    public RefinedFinancialLightView(@NonNull Context context, @Nullable AttributeSet set) {
        super(context, set);
    }

    /**
     * Bind a {@link NativeAd} into the template. Applies the hero-number
     * fallback chain ({@code setHighlightNumber → ad.getPrice() → headline
     * → empty}), conditionally promotes the MediaView card when
     * {@code ad.getMediaContent()} exposes a main image or video, and
     * finally hands the ad to the {@code NativeAdView}.
     *
     * @param ad live, non-null native ad from the AdMob SDK
     */
    @Override
    public void bind(@NonNull NativeAd ad) {
        // Headline.
        CharSequence headline = ad.getHeadline();
        appNameView.setText(headline == null ? "" : headline);

        // ── Supporting subtitle (under the headline) ──
        //     Advertiser first, then Store. If both empty, collapse to GONE.
        String advertiser = ad.getAdvertiser();
        String store      = ad.getStore();
        if (!TextUtils.isEmpty(advertiser)) {
            advertiserSubtitleView.setText(advertiser);
            advertiserSubtitleView.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(store)) {
            advertiserSubtitleView.setText(store);
            advertiserSubtitleView.setVisibility(View.VISIBLE);
        } else {
            // The text is cleared as well as hidden so a later bind never shows an old advertiser
            // or store name.
            advertiserSubtitleView.setText("");
            advertiserSubtitleView.setVisibility(View.GONE);
        }

        // ── Hero number ──
        //     setHighlightNumber → getPrice → headline → empty.
        CharSequence primary    = customNumberPrimary;
        CharSequence subtitle   = customNumberSubtitle;
        // Price is used only when no custom primary is set and the price is non-empty.
        if (TextUtils.isEmpty(primary) && !TextUtils.isEmpty(ad.getPrice())) primary = ad.getPrice();
        if (TextUtils.isEmpty(primary)) primary = headline;
        // The headline may be null or empty. This leaves primary as an empty string, never null.
        if (TextUtils.isEmpty(primary)) primary = "";
        numberView.setText(primary);

        // The number-subtitle line cascades custom subtitle → body.
        CharSequence numberSubSource = !TextUtils.isEmpty(subtitle) ? subtitle : ad.getBody();
        if (TextUtils.isEmpty(numberSubSource)) {
            numberSubtitleView.setVisibility(View.GONE);
            numberSubtitleView.setText("");
        } else {
            numberSubtitleView.setText(numberSubSource);
            numberSubtitleView.setVisibility(View.VISIBLE);
        }

        // Trust line — use custom override when provided, else the default.
        trustLineView.setText(!TextUtils.isEmpty(customTrustLine) ? customTrustLine : DEFAULT_TRUST_LINE);

        // CTA.
        String cta = ad.getCallToAction();
        // The CTA falls back to a fixed label when the ad has no call to action.
        ctaView.setText(TextUtils.isEmpty(cta) ? "Open Account" : cta);

        // App icon — load via SDK Drawable when present, hide when missing.
        if (ad.getIcon() != null && ad.getIcon().getDrawable() != null) {
            iconView.setImageDrawable(ad.getIcon().getDrawable());
            iconView.setVisibility(View.VISIBLE);
        } else {
            // The drawable is cleared so a rebound view does not keep the previous ad's icon.
            iconView.setImageDrawable(null);
            // INVISIBLE rather than GONE keeps the 48dp slot, so the name column does not shift
            // left when the icon is missing.
            iconView.setVisibility(View.INVISIBLE);
        }

        // Conditionally promote MediaView to a card when the ad carries media.
        applyMediaCard(ad);

        // Hand the ad to the NativeAdView once all views are filled.
        setNativeAd(ad);
    }

    /**
     * Build the view tree programmatically and register the asset views
     * with the {@code NativeAdView}.
     */
    @Override
    protected void onCreateContent() {
        final float density = getResources().getDisplayMetrics().density;
        final int pad = dp(24f, density);

        // ── Root vertical column ─────────────────────────────────────────
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(COLOR_LIGHT_BG);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The top padding is larger than the side and bottom padding, which moves the header down
        // from the screen edge.
        root.setPadding(pad, dp(60f, density), pad, pad);
        addView(root);

        // ── Header row: [icon][name + advertiser subtitle] ───────────────
        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Baseline alignment is off so the icon plate and the two-line text column center
        // vertically instead of aligning on the first text baseline.
        header.setBaselineAligned(false);
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        headerLp.gravity = Gravity.CENTER_HORIZONTAL;
        header.setLayoutParams(headerLp);
        root.addView(header);

        // App icon — bordered white plate hosting an ImageView.
        final int iconSize = dp(48f, density);
        final int iconCorner = dp(12f, density);
        FrameLayout iconFrame = new FrameLayout(getContext());
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconLp.setMarginEnd(dp(12f, density));
        iconFrame.setLayoutParams(iconLp);

        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setColor(COLOR_LIGHT_ICON_PLATE);
        iconBg.setCornerRadius(iconCorner);
        // The stroke is at least 1px and rounds to the nearest pixel. At density 0.75 that gives
        // (int)(1.25) = 1, and at density 3 it gives 3.
        iconBg.setStroke(Math.max(1, (int) (1f * density + 0.5f)), COLOR_LIGHT_ICON_STROKE);
        iconFrame.setBackground(iconBg);
        iconFrame.setElevation(3f * density);
        // Clipping to a rounded outline keeps a square icon image inside the plate's corners and
        // shapes the shadow to match.
        iconFrame.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), iconCorner);
            }
        });
        iconFrame.setClipToOutline(true);

        iconView = new ImageView(getContext());
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconFrame.addView(iconView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        header.addView(iconFrame);

        // Stacked title + advertiser subtitle column.
        LinearLayout headerText = new LinearLayout(getContext());
        headerText.setOrientation(LinearLayout.VERTICAL);
        headerText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        header.addView(headerText);

        // App name — bold near-black, fixed 16sp.
        appNameView = new TextView(getContext());
        appNameView.setTextColor(COLOR_LIGHT_HEADLINE);
        appNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        appNameView.setMaxLines(1);
        appNameView.setEllipsize(TextUtils.TruncateAt.END);
        appNameView.setIncludeFontPadding(false);
        // If the medium family cannot be created, the fallback keeps the current face and only
        // adds bold.
        try {
            appNameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        } catch (Throwable ignored) {
            appNameView.setTypeface(appNameView.getTypeface(), Typeface.BOLD);
        }
        headerText.addView(appNameView);

        // Supporting advertiser/subtitle below the name — muted, 11.5sp,
        // hidden GONE until bind() populates it.
        advertiserSubtitleView = new TextView(getContext());
        advertiserSubtitleView.setTextColor(COLOR_LIGHT_MUTED);
        advertiserSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        advertiserSubtitleView.setMaxLines(1);
        advertiserSubtitleView.setEllipsize(TextUtils.TruncateAt.END);
        advertiserSubtitleView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams advertiserLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        advertiserLp.topMargin = dp(2f, density);
        advertiserSubtitleView.setLayoutParams(advertiserLp);
        // The line starts GONE so the header shows a single name line until bind finds an
        // advertiser or store.
        advertiserSubtitleView.setVisibility(View.GONE); // hidden until bind() proves non-empty
        headerText.addView(advertiserSubtitleView);

        // ── Conditional MediaView card slot ──────────────────────────────
        mediaCardView = new FrameLayout(getContext());
        final int mediaCorner = dp(16f, density);
        GradientDrawable mediaBg = new GradientDrawable();
        mediaBg.setColor(0xFFEDE9E0); // subtle placeholder fill
        mediaBg.setCornerRadius(mediaCorner);
        mediaBg.setStroke(Math.max(1, (int) (1f * density + 0.5f)), COLOR_LIGHT_MEDIA_STROKE);
        mediaCardView.setBackground(mediaBg);
        mediaCardView.setElevation(4f * density);
        mediaCardView.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mediaCorner);
            }
        });
        mediaCardView.setClipToOutline(true);
        LinearLayout.LayoutParams mediaLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(200f, density));
        mediaLp.topMargin = dp(20f, density);
        mediaCardView.setLayoutParams(mediaLp);
        // The card starts GONE. Only applyMediaCard makes it visible.
        mediaCardView.setVisibility(View.GONE);   // hidden until bind() proves content

        // MediaView renders the ad's main image or video.
        mediaView = new MediaView(getContext());
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        // The media is skipped by accessibility services, and the headline and body carry the
        // text.
        mediaView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mediaCardView.addView(mediaView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(mediaCardView);

        // ── Big numbers (bold 60sp hero + 13sp secondary) ────────────────
        numberView = new TextView(getContext());
        numberView.setTextColor(COLOR_LIGHT_NAVY);
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60f);
        numberView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // The hero is kept to one line with an end ellipsis. At 60sp, a long headline used as the
        // fallback is truncated.
        numberView.setMaxLines(1);
        numberView.setEllipsize(TextUtils.TruncateAt.END);
        numberView.setIncludeFontPadding(false);
        try {
            numberView.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        } catch (Throwable ignored) {
            numberView.setTypeface(numberView.getTypeface(), Typeface.BOLD);
        }
        LinearLayout.LayoutParams numberLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        numberLp.topMargin = dp(32f, density);
        numberView.setLayoutParams(numberLp);
        root.addView(numberView);

        numberSubtitleView = new TextView(getContext());
        numberSubtitleView.setTextColor(COLOR_LIGHT_BODY);
        numberSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        numberSubtitleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        numberSubtitleView.setMaxLines(2);
        numberSubtitleView.setEllipsize(TextUtils.TruncateAt.END);
        numberSubtitleView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams numberSubLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        numberSubLp.topMargin = dp(4f, density);
        numberSubtitleView.setLayoutParams(numberSubLp);
        root.addView(numberSubtitleView);

        // ── Trust line ───────────────────────────────────────────────────
        LinearLayout trustRow = new LinearLayout(getContext());
        trustRow.setOrientation(LinearLayout.HORIZONTAL);
        trustRow.setGravity(Gravity.CENTER_VERTICAL);
        trustRow.setBaselineAligned(false);
        LinearLayout.LayoutParams trustRowLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        trustRowLp.topMargin = dp(18f, density);
        trustRowLp.gravity = Gravity.CENTER_HORIZONTAL;
        trustRow.setLayoutParams(trustRowLp);
        root.addView(trustRow);

        ImageView shieldView = new ImageView(getContext());
        shieldView.setImageDrawable(ContextCompat.getDrawable(getContext(),
                R.drawable.refined_fullscreen_shield));
        shieldView.setColorFilter(COLOR_LIGHT_MUTED);
        shieldView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ViewGroup.MarginLayoutParams shieldLp = new LinearLayout.LayoutParams(
                dp(12f, density), dp(14f, density));
        shieldLp.setMarginEnd(dp(6f, density));
        shieldView.setLayoutParams(shieldLp);
        trustRow.addView(shieldView);

        trustLineView = new TextView(getContext());
        trustLineView.setTextColor(COLOR_LIGHT_MUTED);
        trustLineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        trustLineView.setMaxLines(1);
        trustLineView.setEllipsize(TextUtils.TruncateAt.END);
        trustLineView.setIncludeFontPadding(false);
        // The default text shows before bind runs. bind sets it again on every call.
        trustLineView.setText(DEFAULT_TRUST_LINE);
        trustRow.addView(trustLineView);

        // ── Spacer (eats free vertical space) ────────────────────────────
        View spacer = new View(getContext());
        LinearLayout.LayoutParams spacerLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        spacer.setLayoutParams(spacerLp);
        root.addView(spacer);

        // ── CTA frame: GlowPillDrawable backdrop + rounded navy plate ────
        final int ctaHeight = dp(52f, density);
        final int outset = dp(8f, density);
        // Integer half of the height turns the outline into a full pill. For an odd pixel height
        // the half pixel is dropped.
        final int ctaCornerPx = ctaHeight / 2;

        FrameLayout ctaFrame = new FrameLayout(getContext());
        // The frame does not clip its children, and the root at 176 does not either, so the glow
        // can draw outside the frame bounds.
        ctaFrame.setClipChildren(false);
        ctaFrame.setClipToPadding(false);
        LinearLayout.LayoutParams ctaFrameLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                outset * 2 + ctaHeight);
        // The frame reaches outset past the root padding on both sides, so the glow halo has room
        // to spread sideways. Line 417 insets the button by the same outset, which puts its edges
        // back on the padded column.
        ctaFrameLp.leftMargin = -outset;
        ctaFrameLp.rightMargin = -outset;
        ctaFrame.setLayoutParams(ctaFrameLp);
        root.addView(ctaFrame);

        // Pass 1: GlowPillDrawable tinted by CTA color (halo layer beneath).
        View ctaGlow = new View(getContext());
        ctaGlow.setBackground(new GlowPillDrawable(COLOR_LIGHT_NAVY, density,
                (ctaHeight + outset * 2) / 2f));
        ctaFrame.addView(ctaGlow, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Pass 2: real CTA <Button>.
        ctaView = new Button(getContext(), null, 0);
        ctaView.setTextColor(Color.WHITE);
        ctaView.setAllCaps(false);
        ctaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        try {
            ctaView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        } catch (Throwable ignored) {
            // fall through with default typeface
        }
        ctaView.setIncludeFontPadding(false);
        ctaView.setGravity(Gravity.CENTER);
        // A null StateListAnimator removes the press elevation animation, so the fixed elevation
        // set at 421 is the only shadow.
        ctaView.setStateListAnimator(null);

        // Background: RippleDrawable wrapping rounded navy fill + 1dp stroke.
        GradientDrawable ctaBg = new GradientDrawable();
        ctaBg.setColor(COLOR_LIGHT_NAVY);
        ctaBg.setCornerRadius(ctaHeight / 2f);
        ctaBg.setStroke(Math.max(1, (int) (1f * density + 0.5f)), COLOR_LIGHT_NAVY_DARK);
        RippleDrawable ctaRipple = new RippleDrawable(
                ColorStateList.valueOf(COLOR_LIGHT_CTA_RIPPLE), ctaBg, null);
        ctaView.setBackground(ctaRipple);

        FrameLayout.LayoutParams ctaLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                ctaHeight,
                Gravity.CENTER);
        ctaLp.setMargins(outset, outset, outset, outset);
        ctaView.setLayoutParams(ctaLp);
        ctaView.setPadding(dp(24f, density), 0, dp(24f, density), 0);

        ctaView.setElevation(5f * density);
        // The outline gives the elevation shadow the pill shape, and setClipToOutline also clips
        // the ripple to it.
        ctaView.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ctaCornerPx);
            }
        });
        ctaView.setClipToOutline(true);

        // The listener only forwards the tap to callback, and nothing happens while callback is
        // null.
        ctaView.setOnClickListener(v -> {
            if (callback != null) {
                callback.onCtaClicked();
            }
        });
        ctaFrame.addView(ctaView);

        // CTA attention effect over the glow layer.
        installCtaAttention(ctaView, ctaGlow);

        // ── Register every asset view with GMA's NativeAdView ────────────
        setMediaView(mediaView);
        // The headline asset view is the header name line. The hero number may repeat the
        // headline, but it is not registered.
        setHeadlineView(appNameView);
        setIconView(iconView);
        setCallToActionView(ctaView);
        // The body asset view is numberSubtitleView. When setHighlightNumber supplied a subtitle,
        // that view shows the custom caption rather than the ad body.
        setBodyView(numberSubtitleView);
    }

    // ── Conditional MediaView promotion ──────────────────────────────────

    /**
     * Reveal the {@link #mediaCardView} when the SDK-provided
     * {@link MediaContent} carries a main image or video clip and shrink the
     * hero number to 48sp; otherwise leave the card {@code GONE} and keep the
     * hero number at 60sp.
     *
     * <p>Any failure while reading the media content is treated as no media.
     */
    private void applyMediaCard(@NonNull NativeAd ad) {
        boolean hasMedia;
        try {
            MediaContent mc = ad.getMediaContent();
            hasMedia = (mc != null) && (mc.getMainImage() != null || mc.hasVideoContent());
        } catch (Throwable ignored) {
            hasMedia = false;
        }
        // Both branches set the text size and the top margin, so a view rebound from an ad with
        // media to one without returns to the 60sp / 32dp layout.
        if (hasMedia) {
            mediaCardView.setVisibility(View.VISIBLE);
            numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48f);
            ((LinearLayout.LayoutParams) numberView.getLayoutParams()).topMargin = dp(20f,
                    getResources().getDisplayMetrics().density);
        } else {
            mediaCardView.setVisibility(View.GONE);
            numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60f);
            ((LinearLayout.LayoutParams) numberView.getLayoutParams()).topMargin = dp(32f,
                    getResources().getDisplayMetrics().density);
        }
    }

    // ── Public helpers ───────────────────────────────────────────────────

    /**
     * Configure the optional bespoke money-digit pair. When non-empty it wins
     * over {@code ad.getPrice()}, the ad headline and the ad body.
     *
     * @param primary   hero digit/figure (e.g. {@code "$0.00"}); may be null
     * @param subtitle  smaller caption beneath the hero; may be null
     * @return this view (for builder-style chaining)
     */
    public RefinedFinancialLightView setHighlightNumber(
            @Nullable CharSequence primary, @Nullable CharSequence subtitle) {
        // The values are only read in bind, so a change shows on the next bind rather than
        // immediately.
        this.customNumberPrimary = primary;
        this.customNumberSubtitle = subtitle;
        return this;
    }

    /**
     * Override the trust line under the hero numbers. Pass {@code null}
     * or an empty value to fall back to the default text.
     *
     * @param trustLine credibility line (e.g.
     *                  {@code "FDIC Insured · 256-bit SSL · 24/7 Support"})
     * @return this view (for builder-style chaining)
     */
    public RefinedFinancialLightView setTrustLine(@Nullable CharSequence trustLine) {
        // Like the highlight number, this takes effect on the next bind.
        this.customTrustLine = trustLine;
        return this;
    }
}
