/*
 * Builds a dark full-screen finance ad layout in code and fills it from a native ad.
 * onCreateContent creates the view tree once, keeps the header, hero number, caption, icon, media
 * card and CTA views in fields, and then registers the asset views with the base class. bind later
 * writes one ad's assets into those fields and finally passes the ad to setNativeAd. A hero pair
 * set through setHighlightNumber is kept in two fields and overrides the ad's own price, headline
 * and body on every later bind. Clicking the CTA forwards to the base class callback when one is
 * set.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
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
 * RefinedFinancialView — dark "Private Banking" FINANCE refined template, the router's default
 * financial theme.
 *
 * <p>Same structure as {@link RefinedFinancialLightView} on the dark base: icon + name header,
 * an optional {@link MediaView} card, a gold hero number with a caption, a trust line and an
 * emerald CTA pill. {@link #bind(NativeAd)} fills the hero number from
 * {@code setHighlightNumber}, then {@code ad.getPrice()}, then the headline.
 */
public class RefinedFinancialView extends RefinedFullscreenAdView {

    /**
     * Shown unchanged for every ad; bind never touches the trust line.
     */
    private static final CharSequence DEFAULT_TRUST_LINE = "FDIC Insured \u00b7 256-bit SSL \u00b7 Private Client";

    /**
     * Null until setHighlightNumber is called; a null or empty value makes bind fall back to the
     * ad's own assets instead.
     */
    @Nullable private CharSequence customNumberPrimary;
    @Nullable private CharSequence customNumberSubtitle;

    /**
     * Assigned in onCreateContent; bind uses them without null checks, so bind must only run after
     * the content has been created.
     */
    private TextView appNameView;
    private TextView advertiserSubtitleView;
    private TextView numberView;
    private TextView numberSubtitleView;
    private ImageView iconView;
    private Button ctaView;
    /**
     * Outer rounded card that clips mediaView; bind toggles this card's visibility, not the
     * MediaView's.
     */
    private FrameLayout mediaCardView;
    private MediaView mediaView;

    public RefinedFinancialView(@NonNull Context context) {
        super(context);
    }

    public RefinedFinancialView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** The hero pair shown instead of the price or headline; read on the next bind. */
    public RefinedFinancialView setHighlightNumber(@Nullable CharSequence primary, @Nullable CharSequence subtitle) {
        this.customNumberPrimary = primary;
        this.customNumberSubtitle = subtitle;
        // Returns this so the call can be chained before bind.
        return this;
    }

    @Override
    public void bind(@NonNull NativeAd ad) {
        CharSequence headline = ad.getHeadline();
        // A null headline becomes empty text, so the previous ad's name is cleared.
        appNameView.setText(headline == null ? "" : headline);

        // Advertiser first, then store; hidden when both are empty.
        String sub = !TextUtils.isEmpty(ad.getAdvertiser()) ? ad.getAdvertiser() : ad.getStore();
        advertiserSubtitleView.setText(TextUtils.isEmpty(sub) ? "" : sub);
        advertiserSubtitleView.setVisibility(TextUtils.isEmpty(sub) ? View.GONE : View.VISIBLE);

        // setHighlightNumber → getPrice → headline → empty.
        CharSequence primary = customNumberPrimary;
        // Trace: no custom number and price "$0.00" → hero shows the price; price empty and
        // headline "Acme" → hero repeats the headline; everything empty → blank text, but the
        // number view stays visible.
        if (TextUtils.isEmpty(primary) && !TextUtils.isEmpty(ad.getPrice())) primary = ad.getPrice();
        if (TextUtils.isEmpty(primary)) primary = headline;
        numberView.setText(TextUtils.isEmpty(primary) ? "" : primary);

        // The caption has its own fallback: a custom subtitle only replaces the body, so a custom
        // primary with a null subtitle still shows ad.getBody() underneath. An empty result hides
        // the caption.
        CharSequence caption = !TextUtils.isEmpty(customNumberSubtitle) ? customNumberSubtitle : ad.getBody();
        numberSubtitleView.setText(TextUtils.isEmpty(caption) ? "" : caption);
        numberSubtitleView.setVisibility(TextUtils.isEmpty(caption) ? View.GONE : View.VISIBLE);

        String cta = ad.getCallToAction();
        // Default label used when the ad has no call to action.
        ctaView.setText(TextUtils.isEmpty(cta) ? "Open Account" : cta);

        // INVISIBLE rather than GONE keeps the 48dp slot, so the centred header keeps its width
        // and the text does not shift when an ad has no icon.
        if (ad.getIcon() != null && ad.getIcon().getDrawable() != null) {
            iconView.setImageDrawable(ad.getIcon().getDrawable());
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setImageDrawable(null);
            iconView.setVisibility(View.INVISIBLE);
        }

        boolean hasMedia;
        // Any exception while reading the media content counts as no media, so the card is hidden
        // instead of bind failing.
        try {
            MediaContent mc = ad.getMediaContent();
            // Media counts when there is a main image or video; example: an image-only ad → card
            // shown.
            hasMedia = mc != null && (mc.getMainImage() != null || mc.hasVideoContent());
        } catch (Throwable ignored) {
            hasMedia = false;
        }
        mediaCardView.setVisibility(hasMedia ? View.VISIBLE : View.GONE);
        // With the 200dp card visible the hero shrinks from 60sp to 48sp; both branches set the
        // size, so a later bind without media restores 60sp.
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, hasMedia ? 48f : 60f);

        // Called last, once every registered asset view already holds this ad's content.
        setNativeAd(ad);
    }

    @Override
    protected void onCreateContent() {
        // Every dp value below is converted through dp with this density.
        final float density = getResources().getDisplayMetrics().density;
        final int pad = dp(24f, density);

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{COLOR_BG_TOP, COLOR_BG_BOTTOM});
        root.setBackground(bg);
        // Turning clipping off here lets the CTA frame's negative side margins and its glow draw
        // past the root padding.
        root.setClipChildren(false);
        root.setClipToPadding(false);
        // 60dp top padding pushes the header down from the top edge; the other sides use 24dp.
        root.setPadding(pad, dp(60f, density), pad, pad);
        addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Header: [icon][name + advertiser]
        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBaselineAligned(false);
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The wrap-content header is centred as a block, so the icon and text sit together in the
        // middle rather than spanning the width.
        headerLp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(header, headerLp);

        final int iconSize = dp(48f, density);
        final int iconCorner = dp(12f, density);
        iconView = new ImageView(getContext());
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setColor(COLOR_PANEL);
        iconBg.setCornerRadius(iconCorner);
        // Stroke width is the density rounded to pixels with a 1px floor: density 2.75 → 3px;
        // density 0.4 → 0 → 1px.
        iconBg.setStroke(Math.max(1, (int) (1f * density + 0.5f)), COLOR_ACCENT_GOLD_DARK);
        iconView.setBackground(iconBg);
        // The outline follows the view's current size, so the clip matches the 12dp rounded
        // background at any measured size.
        iconView.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), iconCorner);
            }
        });
        iconView.setClipToOutline(true);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconLp.setMarginEnd(dp(12f, density));
        header.addView(iconView, iconLp);

        LinearLayout headerText = new LinearLayout(getContext());
        headerText.setOrientation(LinearLayout.VERTICAL);
        header.addView(headerText);

        appNameView = new TextView(getContext());
        appNameView.setTextColor(COLOR_HEADLINE);
        appNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        appNameView.setMaxLines(1);
        appNameView.setEllipsize(TextUtils.TruncateAt.END);
        appNameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        headerText.addView(appNameView);

        advertiserSubtitleView = new TextView(getContext());
        advertiserSubtitleView.setTextColor(COLOR_MUTED);
        advertiserSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        advertiserSubtitleView.setMaxLines(1);
        advertiserSubtitleView.setEllipsize(TextUtils.TruncateAt.END);
        advertiserSubtitleView.setVisibility(View.GONE);
        headerText.addView(advertiserSubtitleView);

        // Media card, shown by bind only when the ad has media.
        final int mediaCorner = dp(16f, density);
        mediaCardView = new FrameLayout(getContext());
        GradientDrawable mediaBg = new GradientDrawable();
        mediaBg.setColor(COLOR_PANEL);
        mediaBg.setCornerRadius(mediaCorner);
        mediaBg.setStroke(Math.max(1, (int) (1f * density + 0.5f)), COLOR_HAIRLINE);
        mediaCardView.setBackground(mediaBg);
        mediaCardView.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mediaCorner);
            }
        });
        mediaCardView.setClipToOutline(true);
        // Starts GONE so a view that has not been bound shows no empty card.
        mediaCardView.setVisibility(View.GONE);
        LinearLayout.LayoutParams mediaLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(200f, density));
        mediaLp.topMargin = dp(20f, density);
        root.addView(mediaCardView, mediaLp);

        mediaView = new MediaView(getContext());
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        mediaCardView.addView(mediaView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Gold hero number and its caption.
        numberView = new TextView(getContext());
        numberView.setTextColor(COLOR_ACCENT_GOLD);
        // 60sp is the no-media size; bind switches between this and 48sp.
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60f);
        numberView.setGravity(Gravity.CENTER);
        // Single line with an end ellipsis, so a long headline used as the fallback is truncated
        // instead of wrapping.
        numberView.setMaxLines(1);
        numberView.setEllipsize(TextUtils.TruncateAt.END);
        numberView.setTypeface(Typeface.create("serif", Typeface.BOLD));
        LinearLayout.LayoutParams numberLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        numberLp.topMargin = dp(28f, density);
        root.addView(numberView, numberLp);

        numberSubtitleView = new TextView(getContext());
        numberSubtitleView.setTextColor(COLOR_BODY);
        numberSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        numberSubtitleView.setGravity(Gravity.CENTER);
        // The caption is capped at two lines.
        numberSubtitleView.setMaxLines(2);
        numberSubtitleView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dp(4f, density);
        root.addView(numberSubtitleView, subLp);

        // Trust line with the shield mark.
        LinearLayout trustRow = new LinearLayout(getContext());
        trustRow.setOrientation(LinearLayout.HORIZONTAL);
        trustRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams trustLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        trustLp.topMargin = dp(18f, density);
        trustLp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(trustRow, trustLp);

        ImageView shieldView = new ImageView(getContext());
        shieldView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.refined_fullscreen_shield));
        // Tints the shield drawable with the gold accent.
        shieldView.setColorFilter(COLOR_ACCENT_GOLD);
        LinearLayout.LayoutParams shieldLp = new LinearLayout.LayoutParams(dp(12f, density), dp(14f, density));
        shieldLp.setMarginEnd(dp(6f, density));
        trustRow.addView(shieldView, shieldLp);

        TextView trustLineView = new TextView(getContext());
        trustLineView.setTextColor(COLOR_MUTED);
        trustLineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        trustLineView.setMaxLines(1);
        trustLineView.setText(DEFAULT_TRUST_LINE);
        trustRow.addView(trustLineView);

        View spacer = new View(getContext());
        // Zero height with weight 1: the spacer takes all leftover height, which pins the CTA to
        // the bottom padding.
        root.addView(spacer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // CTA: glow behind an emerald pill.
        final int ctaHeight = dp(52f, density);
        // Geometry: the frame is 52 + 2×8 = 68dp tall and widened 8dp on each side by negative
        // margins. The button is inset 8dp on every side, so it lines up with the root padding,
        // while the glow view fills the whole 68dp frame around it.
        final int outset = dp(8f, density);
        FrameLayout ctaFrame = new FrameLayout(getContext());
        ctaFrame.setClipChildren(false);
        LinearLayout.LayoutParams ctaFrameLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, outset * 2 + ctaHeight);
        ctaFrameLp.leftMargin = -outset;
        ctaFrameLp.rightMargin = -outset;
        root.addView(ctaFrame, ctaFrameLp);

        View ctaGlow = new View(getContext());
        // The corner radius is half the frame height (68dp / 2 = 34dp), which makes the glow a
        // full pill.
        ctaGlow.setBackground(new GlowPillDrawable(COLOR_ACCENT_EMERALD_LIGHT, density, (ctaHeight + outset * 2) / 2f));
        ctaFrame.addView(ctaGlow, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // A defStyleAttr of 0 skips the theme's button style, so only the background and text
        // settings below apply.
        ctaView = new Button(getContext(), null, 0);
        ctaView.setTextColor(COLOR_HEADLINE);
        ctaView.setAllCaps(false);
        ctaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        ctaView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        ctaView.setGravity(Gravity.CENTER);
        // Removes any elevation change on press.
        ctaView.setStateListAnimator(null);
        GradientDrawable ctaBg = new GradientDrawable();
        ctaBg.setColor(COLOR_ACCENT_EMERALD);
        // A radius of half the 52dp height gives fully rounded ends.
        ctaBg.setCornerRadius(ctaHeight / 2f);
        ctaBg.setStroke(Math.max(1, (int) (1f * density + 0.5f)), COLOR_ACCENT_EMERALD_DARK);
        // Ripple over the emerald pill; with a null mask the ripple is bounded by the pill
        // drawable.
        ctaView.setBackground(new RippleDrawable(ColorStateList.valueOf(COLOR_CTA_PRIMARY_RIPPLE), ctaBg, null));
        FrameLayout.LayoutParams ctaLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, ctaHeight, Gravity.CENTER);
        ctaLp.setMargins(outset, outset, outset, outset);
        ctaFrame.addView(ctaView, ctaLp);
        // Clicks are forwarded only when a callback is set; otherwise the tap does nothing here.
        ctaView.setOnClickListener(v -> {
            if (callback != null) {
                callback.onCtaClicked();
            }
        });
        // Receives both the button and the glow view behind it.
        installCtaAttention(ctaView, ctaGlow);

        // The number view, trust line and advertiser line are not registered. The caption view is
        // registered as the body view even when it shows a custom subtitle.
        setMediaView(mediaView);
        setHeadlineView(appNameView);
        setIconView(iconView);
        setCallToActionView(ctaView);
        setBodyView(numberSubtitleView);
    }
}
