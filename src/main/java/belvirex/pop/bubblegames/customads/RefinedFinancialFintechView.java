/*
 * Builds a dark full-screen native ad layout entirely in code and fills it from a NativeAd.
 * onCreateContent, an override of the base class hook, creates the view tree and registers the
 * asset views through the inherited setters. bind then sets texts, fallbacks and visibility, and
 * ends with setNativeAd. The hero values from setHeroNumber are held in fields and read only
 * during bind, so they must be set before it. A tap on the CTA goes to the base class callback
 * when one is set.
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
 * RefinedFinancialFintechView — dark FINTECH refined template.
 *
 * <p>A compact header (icon, headline, advertiser), the hero number on a raised panel with its
 * label, the media as a short band, the body, a trust line and a light CTA pill.
 * {@link #bind(NativeAd)} fills the hero from {@code setHeroNumber}, then {@code ad.getPrice()},
 * then the headline.
 */
public class RefinedFinancialFintechView extends RefinedFullscreenAdView {

    /**
     * Fixed text of the trust row; bind never replaces it.
     */
    private static final CharSequence DEFAULT_TRUST_LINE = "Bank-level encryption \u00b7 No hidden fees";

    /**
     * Null until setHeroNumber is called; both fields feed the hero panel on the next bind.
     */
    @Nullable private CharSequence heroPrimary;
    @Nullable private CharSequence heroLabel;

    /**
     * Created in onCreateContent; bind writes to these fields, so it must run after them.
     */
    private ImageView iconView;
    private TextView headlineView;
    private TextView advertiserView;
    private TextView heroNumberView;
    private TextView heroLabelView;
    private FrameLayout mediaBandView;
    private MediaView mediaView;
    private TextView bodyView;
    private Button ctaView;

    public RefinedFinancialFintechView(@NonNull Context context) {
        super(context);
    }

    public RefinedFinancialFintechView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** The hero pair shown instead of the price or headline; read on the next bind. */
    public RefinedFinancialFintechView setHeroNumber(@Nullable CharSequence primary, @Nullable CharSequence label) {
        this.heroPrimary = primary;
        this.heroLabel = label;
        return this;
    }

    @Override
    public void bind(@NonNull NativeAd ad) {
        CharSequence headline = ad.getHeadline();
        // A null headline becomes an empty string.
        headlineView.setText(headline == null ? "" : headline);

        // The store name stands in when the advertiser is empty; if both are empty, the line is
        // hidden.
        String advertiser = !TextUtils.isEmpty(ad.getAdvertiser()) ? ad.getAdvertiser() : ad.getStore();
        advertiserView.setText(TextUtils.isEmpty(advertiser) ? "" : advertiser);
        advertiserView.setVisibility(TextUtils.isEmpty(advertiser) ? View.GONE : View.VISIBLE);

        // setHeroNumber → getPrice → headline → empty.
        CharSequence primary = heroPrimary;
        // Example: with no hero from setHeroNumber and a price of "$4.99", the panel shows
        // "$4.99"; with neither, it shows the headline.
        if (TextUtils.isEmpty(primary) && !TextUtils.isEmpty(ad.getPrice())) primary = ad.getPrice();
        if (TextUtils.isEmpty(primary)) primary = headline;
        heroNumberView.setText(TextUtils.isEmpty(primary) ? "" : primary);
        // The label comes only from setHeroNumber and is hidden when it is empty.
        heroLabelView.setText(TextUtils.isEmpty(heroLabel) ? "" : heroLabel);
        heroLabelView.setVisibility(TextUtils.isEmpty(heroLabel) ? View.GONE : View.VISIBLE);

        // The body is not repeated when the hero label already shows it.
        String body = ad.getBody();
        // Example: a hero label and a body that both read "Instant transfers" hide the body; any
        // difference in the text keeps it shown.
        boolean showBody = !TextUtils.isEmpty(body) && !TextUtils.equals(body, heroLabel);
        bodyView.setText(body == null ? "" : body);
        bodyView.setVisibility(showBody ? View.VISIBLE : View.GONE);

        String cta = ad.getCallToAction();
        // An empty call to action falls back to "Get Started".
        ctaView.setText(TextUtils.isEmpty(cta) ? "Get Started" : cta);

        if (ad.getIcon() != null && ad.getIcon().getDrawable() != null) {
            iconView.setImageDrawable(ad.getIcon().getDrawable());
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setImageDrawable(null);
            // INVISIBLE rather than GONE keeps the 40 dp slot, so the headline column does not
            // shift left.
            iconView.setVisibility(View.INVISIBLE);
        }

        boolean hasMedia;
        // Media counts when there is a main image or video content; any throwable during the check
        // hides the band instead of failing the bind.
        try {
            MediaContent mc = ad.getMediaContent();
            hasMedia = mc != null && (mc.getMainImage() != null || mc.hasVideoContent());
        } catch (Throwable ignored) {
            hasMedia = false;
        }
        mediaBandView.setVisibility(hasMedia ? View.VISIBLE : View.GONE);

        // Called after all views are filled, so the ad is bound to views that already show its
        // content.
        setNativeAd(ad);
    }

    @Override
    protected void onCreateContent() {
        final float density = getResources().getDisplayMetrics().density;
        final int pad = dp(24f, density);
        // At least 1 px, rounded to nearest: density 3 gives 3 px and density 0.75 gives 1 px.
        final int hairline = Math.max(1, (int) (1f * density + 0.5f));

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(COLOR_BG_BOTTOM);
        root.setClipChildren(false);
        root.setPadding(pad, dp(56f, density), pad, pad);
        addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Baseline alignment is off, so the icon and the text column are centered vertically
        // rather than lined up on a text baseline.
        header.setBaselineAligned(false);
        root.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final int iconCorner = dp(10f, density);
        iconView = new ImageView(getContext());
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), iconCorner);
            }
        });
        iconView.setClipToOutline(true);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(40f, density), dp(40f, density));
        iconLp.setMarginEnd(dp(12f, density));
        header.addView(iconView, iconLp);

        LinearLayout headerText = new LinearLayout(getContext());
        headerText.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take all the width left after the icon and
        // its margin.
        header.addView(headerText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        headlineView = new TextView(getContext());
        headlineView.setTextColor(COLOR_HEADLINE);
        headlineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        headlineView.setMaxLines(2);
        headlineView.setEllipsize(TextUtils.TruncateAt.END);
        headlineView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        headerText.addView(headlineView);

        advertiserView = new TextView(getContext());
        advertiserView.setTextColor(COLOR_MUTED);
        advertiserView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        advertiserView.setMaxLines(1);
        // Hidden until bind finds an advertiser or a store name.
        advertiserView.setVisibility(View.GONE);
        headerText.addView(advertiserView);

        // Hero panel: number and label on a raised card with an emerald edge.
        LinearLayout heroPanel = new LinearLayout(getContext());
        heroPanel.setOrientation(LinearLayout.VERTICAL);
        heroPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(COLOR_PANEL);
        panelBg.setCornerRadius(dp(18f, density));
        // The stroke uses the hairline width computed above.
        panelBg.setStroke(hairline, COLOR_ACCENT_EMERALD);
        heroPanel.setBackground(panelBg);
        heroPanel.setPadding(pad, dp(20f, density), pad, dp(20f, density));
        LinearLayout.LayoutParams panelLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        panelLp.topMargin = dp(28f, density);
        root.addView(heroPanel, panelLp);

        heroNumberView = new TextView(getContext());
        heroNumberView.setTextColor(COLOR_ACCENT_EMERALD_NUMBER);
        heroNumberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 52f);
        heroNumberView.setGravity(Gravity.CENTER);
        // The hero is kept to one line and ellipsized at the end.
        heroNumberView.setMaxLines(1);
        heroNumberView.setEllipsize(TextUtils.TruncateAt.END);
        heroNumberView.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        heroPanel.addView(heroNumberView);

        heroLabelView = new TextView(getContext());
        heroLabelView.setTextColor(COLOR_BODY);
        heroLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        heroLabelView.setGravity(Gravity.CENTER);
        heroLabelView.setMaxLines(2);
        heroLabelView.setEllipsize(TextUtils.TruncateAt.END);
        heroLabelView.setVisibility(View.GONE);
        heroPanel.addView(heroLabelView);

        final int mediaCorner = dp(14f, density);
        mediaBandView = new FrameLayout(getContext());
        mediaBandView.setBackgroundColor(COLOR_PANEL);
        mediaBandView.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mediaCorner);
            }
        });
        // Clipping to the outline rounds the corners of the media inside the band.
        mediaBandView.setClipToOutline(true);
        // Hidden until bind finds media.
        mediaBandView.setVisibility(View.GONE);
        LinearLayout.LayoutParams mediaLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(160f, density));
        mediaLp.topMargin = dp(18f, density);
        root.addView(mediaBandView, mediaLp);

        mediaView = new MediaView(getContext());
        // CENTER_CROP fills the 160 dp band and crops the parts of the image that do not fit.
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        mediaBandView.addView(mediaView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        bodyView = new TextView(getContext());
        bodyView.setTextColor(COLOR_BODY);
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        bodyView.setMaxLines(3);
        bodyView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bodyLp.topMargin = dp(16f, density);
        root.addView(bodyView, bodyLp);

        View spacer = new View(getContext());
        // Weight 1 with zero height takes all the leftover height, which pushes the trust row and
        // the CTA to the bottom.
        root.addView(spacer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout trustRow = new LinearLayout(getContext());
        trustRow.setOrientation(LinearLayout.HORIZONTAL);
        trustRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams trustLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        trustLp.gravity = Gravity.CENTER_HORIZONTAL;
        trustLp.bottomMargin = dp(12f, density);
        root.addView(trustRow, trustLp);

        ImageView shieldView = new ImageView(getContext());
        shieldView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.refined_fullscreen_shield));
        // Tinted with the same emerald used for the hero number.
        shieldView.setColorFilter(COLOR_ACCENT_EMERALD_NUMBER);
        LinearLayout.LayoutParams shieldLp = new LinearLayout.LayoutParams(dp(12f, density), dp(14f, density));
        shieldLp.setMarginEnd(dp(6f, density));
        trustRow.addView(shieldView, shieldLp);

        TextView trustLineView = new TextView(getContext());
        trustLineView.setTextColor(COLOR_MUTED);
        trustLineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        trustLineView.setText(DEFAULT_TRUST_LINE);
        trustRow.addView(trustLineView);

        // CTA: light pill with dark text.
        final int ctaHeight = dp(52f, density);
        final int outset = dp(8f, density);
        FrameLayout ctaFrame = new FrameLayout(getContext());
        ctaFrame.setClipChildren(false);
        // The frame is one outset taller than the button on each side: 52 dp plus 2 × 8 dp gives
        // 68 dp.
        LinearLayout.LayoutParams ctaFrameLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, outset * 2 + ctaHeight);
        // Negative side margins widen the frame 8 dp past the root's content edges, so the glow
        // can spread. The button, inset by the same 8 dp, still lines up with the content above.
        ctaFrameLp.leftMargin = -outset;
        ctaFrameLp.rightMargin = -outset;
        root.addView(ctaFrame, ctaFrameLp);

        View ctaGlow = new View(getContext());
        // The corner radius is half the frame height, 34 dp, so the glow is drawn as a full pill.
        ctaGlow.setBackground(new GlowPillDrawable(COLOR_ACCENT_EMERALD_NUMBER, density, (ctaHeight + outset * 2) / 2f));
        ctaFrame.addView(ctaGlow, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // A defStyleAttr of 0 applies no theme button style, so only the background, text and
        // animator set here shape the button.
        ctaView = new Button(getContext(), null, 0);
        ctaView.setTextColor(COLOR_CTA_PRIMARY_TEXT);
        ctaView.setAllCaps(false);
        ctaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        ctaView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        ctaView.setGravity(Gravity.CENTER);
        ctaView.setStateListAnimator(null);
        GradientDrawable ctaBg = new GradientDrawable();
        ctaBg.setColor(COLOR_CTA_PRIMARY_FILL);
        ctaBg.setCornerRadius(ctaHeight / 2f);
        // The ripple uses its own color over the pill background.
        ctaView.setBackground(new RippleDrawable(ColorStateList.valueOf(COLOR_CTA_PRIMARY_RIPPLE), ctaBg, null));
        FrameLayout.LayoutParams ctaLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, ctaHeight, Gravity.CENTER);
        ctaLp.setMargins(outset, outset, outset, outset);
        ctaFrame.addView(ctaView, ctaLp);
        // Taps are forwarded only when a callback is set; the button is also registered below as
        // the CTA asset.
        ctaView.setOnClickListener(v -> {
            if (callback != null) {
                callback.onCtaClicked();
            }
        });
        // Receives both the button and its glow view.
        installCtaAttention(ctaView, ctaGlow);

        // Registers the built views as the ad's asset views; bind later fills them and calls
        // setNativeAd.
        setMediaView(mediaView);
        setHeadlineView(headlineView);
        setAdvertiserView(advertiserView);
        setIconView(iconView);
        setBodyView(bodyView);
        setCallToActionView(ctaView);
    }
}
