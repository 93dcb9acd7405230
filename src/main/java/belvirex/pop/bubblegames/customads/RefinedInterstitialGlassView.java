/*
 * Builds a fullscreen native-ad layout entirely in code: a full-bleed media view under a dark
 * scrim, with a centered translucent card holding icon, headline, a rating/store row, body text
 * and a pill-shaped call-to-action. onCreateContent creates the view tree once and keeps each
 * widget in a field. bind later fills those widgets from a NativeAd, and applyRating turns the
 * star rating and store name into star images plus a colored caption. bind writes to the fields
 * onCreateContent creates, so it only works after the layout exists. Once the text and images are
 * set, bind hands the ad to setNativeAd.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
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

/**
 * {@link RefinedFullscreenAdRouter.Style#CINEMA_HERO} variant: Glass
 * content card.
 *
 * The media is full-bleed behind a dim scrim, and all text/CTA lives
 * inside a rounded translucent "glass" card centered on the screen.
 *
 *   +----------------------------------------+
 *   |              MEDIA                     |
 *   |   +----------------------------+       |
 *   |   |  [icon 80dp]               |       |
 *   |   |  APP NAME                  |       |
 *   |   |  ★★★★☆ rating · store       |       |
 *   |   |  body / advertiser (3 ln)  |       |
 *   |   |  ┌───────────────────────┐ |       |
 *   |   |  │         CTA           │ |       |
 *   |   |  └───────────────────────┘ |       |
 *   |   +----------------------------+       |
 *   +----------------------------------------+
 *
 * Design cues:
 *   - Translucent dark fill + 1dp white-20% stroke card.
 *   - Rounded 24dp corners.
 */
public class RefinedInterstitialGlassView extends RefinedFullscreenAdView {

    /**
     * None of these fields has an initializer, so the values assigned while the base constructor
     * runs onCreateContent are not reset afterwards; adding "= null" to any of them would erase
     * the widget it holds once the base constructor returns.
     */
    private MediaView mediaView;
    private TextView appNameView;
    private ImageView iconView;
    private LinearLayout ratingRowView;
    /** Made in onCreateContent, which the base constructor runs before field initializers. */
    private ImageView[] starViews;
    private TextView ratingTextView;
    private TextView bodyView;
    private android.widget.Button ctaView;

    /**
     * Both constructors only delegate; the view hierarchy is created by onCreateContent when the
     * base class invokes it.
     */
    public RefinedInterstitialGlassView(@NonNull Context c) { super(c); }
    public RefinedInterstitialGlassView(@NonNull Context c,
                                         @Nullable AttributeSet a) {
        super(c, a);
    }

    @Override
    protected void onCreateContent() {
        Context ctx = getContext();
        // Converts dp sizes to pixels. The stroke widths below use (int) (density + 0.5f) clamped
        // to at least 1, so density 0.75 gives 1px and density 2.625 gives 3px; a hairline never
        // rounds down to zero.
        final float density = getResources().getDisplayMetrics().density;

        // -- Full-screen container (media + dim scrim) -------------------------
        FrameLayout stage = new FrameLayout(ctx);
        stage.setClipChildren(false);
        stage.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(stage);

        mediaView = new MediaView(ctx);
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        mediaView.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // FrameLayout draws children in the order they are added, so adding the media first keeps
        // the scrim and the card on top of it.
        stage.addView(mediaView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Dim scrim over the whole media.
        View scrim = new View(ctx);
        // An alpha of 0xB3 is about 70% black, dark enough for the card's light text to stay
        // readable over any image.
        scrim.setBackgroundColor(COLOR_SCRIM);
        stage.addView(scrim, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // -- Glass card, centered on screen.
        final int padH = dp(28, density);
        final int padV = dp(24, density);
        final int cardRadius = dp(24, density);
        final int iconSize = dp(80, density);
        final int iconRadius = dp(18, density);

        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setClipChildren(false);
        card.setClipToPadding(false);

        // Glass surface: translucent dark fill + a thin light stroke.
        GradientDrawable glass = new GradientDrawable();
        glass.setColor(COLOR_GLASS_FILL);
        glass.setCornerRadius(cardRadius);
        glass.setStroke(Math.max(1, (int) (1 * density + 0.5f)),
                COLOR_GLASS_STROKE);
        card.setBackground(glass);
        card.setElevation(12f * density);
        // The outline gives the 12dp elevation shadow the same rounded shape as the glass
        // background. The card does not clip to this outline, so children such as the widened CTA
        // holder can still extend into its padding.
        card.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(),
                        cardRadius);
            }
        });
        card.setPadding(padH, padV, padH, padV);

        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        // Card spans 80% of the screen width.
        int maxWidth = (int) (getResources().getDisplayMetrics().widthPixels
                * 0.80f);
        cardLp.width = maxWidth;
        card.setLayoutParams(cardLp);
        stage.addView(card);

        // ----- Icon --------------------------------------------------------
        FrameLayout iconHolder = new FrameLayout(ctx);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                iconSize, iconSize);
        iconLp.gravity = Gravity.CENTER_HORIZONTAL;
        iconHolder.setLayoutParams(iconLp);
        // The rounded dark tile stays visible behind the icon image. Clipping to the outline (set
        // below) crops the icon to the same 18dp corners.
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setColor(0xFF1E1F2B);
        iconBg.setCornerRadius(iconRadius);
        iconBg.setStroke(Math.max(1, (int) (1 * density + 0.5f)),
                0x22FFFFFF);
        iconHolder.setBackground(iconBg);
        iconHolder.setElevation(6f * density);
        iconHolder.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(),
                        iconRadius);
            }
        });
        iconHolder.setClipToOutline(true);

        // FIT_CENTER scales the whole icon into the 80dp square without cropping, so non-square
        // icons leave tile color at the edges.
        iconView = new ImageView(ctx);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconHolder.addView(iconView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        card.addView(iconHolder);

        // ----- App name (headline) -----------------------------------------
        appNameView = new TextView(ctx);
        appNameView.setTextColor(COLOR_TEXT_PRIMARY);
        appNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        appNameView.setMaxLines(1);
        appNameView.setEllipsize(TextUtils.TruncateAt.END);
        appNameView.setIncludeFontPadding(false);
        appNameView.setGravity(Gravity.CENTER);
        // If the medium font family cannot be created, the fallback keeps the current typeface but
        // still makes it bold.
        try {
            appNameView.setTypeface(
                    android.graphics.Typeface.create("sans-serif-medium",
                            android.graphics.Typeface.BOLD));
        } catch (Throwable t) {
            appNameView.setTypeface(appNameView.getTypeface(),
                    android.graphics.Typeface.BOLD);
        }
        LinearLayout.LayoutParams nameLp =
                new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        nameLp.topMargin = dp(14, density);
        appNameView.setLayoutParams(nameLp);
        card.addView(appNameView);

        // ----- Rating row --------------------------------------------------
        ratingRowView = new LinearLayout(ctx);
        ratingRowView.setOrientation(LinearLayout.HORIZONTAL);
        ratingRowView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ratingRowLp =
                new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ratingRowLp.gravity = Gravity.CENTER_HORIZONTAL;
        ratingRowLp.topMargin = dp(6, density);
        ratingRowView.setLayoutParams(ratingRowLp);
        // The row starts hidden; applyRating shows it only when the ad has a positive rating or a
        // store name.
        ratingRowView.setVisibility(View.GONE);
        card.addView(ratingRowView);

        int starSize = dp(12, density);
        // Exactly STAR_COUNT star views are created once and reused by every bind. Only stars
        // after the first get a start margin, so the row has no leading gap.
        starViews = new ImageView[STAR_COUNT];
        for (int i = 0; i < STAR_COUNT; i++) {
            ImageView star = new ImageView(ctx);
            star.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams starLp =
                    new LinearLayout.LayoutParams(starSize, starSize);
            if (i > 0) starLp.setMarginStart(dp(1, density));
            star.setLayoutParams(starLp);
            ratingRowView.addView(star);
            starViews[i] = star;
        }

        ratingTextView = new TextView(ctx);
        ratingTextView.setTextColor(COLOR_TEXT_SECONDARY);
        ratingTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        ratingTextView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams ratingTextLp =
                new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ratingTextLp.setMarginStart(dp(6, density));
        ratingTextView.setLayoutParams(ratingTextLp);
        ratingRowView.addView(ratingTextView);

        // ----- Body --------------------------------------------------------
        bodyView = new TextView(ctx);
        bodyView.setTextColor(COLOR_TEXT_SECONDARY);
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        bodyView.setMaxLines(3);
        bodyView.setEllipsize(TextUtils.TruncateAt.END);
        bodyView.setIncludeFontPadding(false);
        bodyView.setGravity(Gravity.CENTER);
        // Adds 3dp of extra space between lines on top of the normal line height, with a
        // multiplier of 1 leaving that height unchanged.
        bodyView.setLineSpacing(dp(3, density), 1f);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bodyLp.topMargin = dp(12, density);
        bodyLp.bottomMargin = dp(18, density);
        bodyView.setLayoutParams(bodyLp);
        card.addView(bodyView);

        // ----- CTA ---------------------------------------------------------
        //
        // The CTA sits in a holder FrameLayout that bleeds ctaM past the
        // card's content area on both sides (negative left/right margins,
        // clipChildren / clipToPadding disabled). The pill keeps a ctaM
        // margin inside the holder, so the glow drawn behind it has room
        // on every side.
        final int ctaH = dp(48, density);
        final int ctaM = dp(8, density);

        FrameLayout widerFrame = new FrameLayout(ctx);
        widerFrame.setClipChildren(false);
        widerFrame.setClipToPadding(false);

        // The holder is ctaH + 2 * ctaM = 64dp tall, and the negative margins make it 16dp wider
        // than the card's content area. With an 8dp margin on every side, the pill inside it ends
        // up exactly the content width and 48dp tall.
        LinearLayout.LayoutParams widerLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, ctaH + 2 * ctaM);
        widerLp.leftMargin = -ctaM;
        widerLp.rightMargin = -ctaM;
        widerFrame.setLayoutParams(widerLp);
        card.addView(widerFrame);

        // Glow fills the whole holder behind the pill.
        View glowBg = new View(ctx);
        // The glow uses the same light fill as the pill. It is added before the button so it draws
        // underneath it.
        glowBg.setBackground(new GlowPillDrawable(0xFFF1ECE0, density,
                (ctaH + 2 * ctaM) / 2f));
        widerFrame.addView(glowBg, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Passing 0 as the default style attribute skips the theme's button style, so no themed
        // background, minimum size or padding competes with the values set here.
        ctaView = new android.widget.Button(ctx, null, 0);

        final int ctaRadius = ctaH / 2;
        ctaView.setTextColor(0xFF14151F);   // dark text on light pill
        ctaView.setAllCaps(false);
        ctaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        try {
            ctaView.setTypeface(android.graphics.Typeface.create(
                    "sans-serif-medium", android.graphics.Typeface.BOLD));
        } catch (Throwable t) { /* default */ }
        ctaView.setIncludeFontPadding(false);
        ctaView.setGravity(Gravity.CENTER);
        // Removing the state list animator stops any press animation from changing the fixed 4dp
        // elevation given below.
        ctaView.setStateListAnimator(null);

        GradientDrawable ctaBg = new GradientDrawable();
        ctaBg.setColor(0xFFF1ECE0);
        ctaBg.setCornerRadius(ctaH / 2f);
        // With a null mask, the ripple is confined to the rounded pill drawn by ctaBg instead of
        // spreading as a rectangle.
        RippleDrawable ctaRipple = new RippleDrawable(
                ColorStateList.valueOf(0x33000000), ctaBg, null);
        ctaView.setBackground(ctaRipple);

        FrameLayout.LayoutParams ctaLp =
                new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, ctaH, Gravity.CENTER);
        // Equal ctaM margins center the 48dp pill in the 64dp holder, leaving an 8dp ring where
        // the glow shows.
        ctaLp.setMargins(ctaM, ctaM, ctaM, ctaM);
        ctaView.setLayoutParams(ctaLp);
        ctaView.setPadding(dp(20, density), 0, dp(20, density), 0);
        ctaView.setElevation(4f * density);
        ctaView.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(),
                        ctaRadius);
            }
        });
        ctaView.setClipToOutline(true);
        // callback may be unset, so a click without a listener does nothing instead of throwing.
        ctaView.setOnClickListener(v -> {
            if (callback != null) callback.onCtaClicked();
        });
        widerFrame.addView(ctaView);

        // Attention animation on the CTA pill and its glow.
        installCtaAttention(ctaView, glowBg);

        // These calls come last, after every widget exists, and pass the finished widgets to the
        // base class.
        setMediaView(mediaView);
        setHeadlineView(appNameView);
        setIconView(iconView);
        setCallToActionView(ctaView);
        setBodyView(bodyView);
    }

    @Override
    public void bind(@NonNull NativeAd nativeAd) {
        // A null headline becomes an empty string, so text from an earlier bind is always
        // replaced.
        String headline = nativeAd.getHeadline();
        appNameView.setText(headline != null ? headline : "");

        applyRating(nativeAd.getStarRating(), nativeAd.getStore());

        String body = nativeAd.getBody();
        // An empty body falls back to the advertiser name. If both are empty, the view is set to
        // GONE, which also drops its 12dp and 18dp margins from the card's height.
        CharSequence rendered = TextUtils.isEmpty(body)
                ? nativeAd.getAdvertiser() : body;
        bodyView.setText(rendered != null ? rendered : "");
        bodyView.setVisibility(TextUtils.isEmpty(rendered)
                ? View.GONE : View.VISIBLE);

        String cta = nativeAd.getCallToAction();
        // An empty or null call-to-action falls back to a fixed label, so the pill is never blank.
        ctaView.setText(TextUtils.isEmpty(cta) ? "Get the App" : cta);

        // Without an icon drawable the image is cleared and made INVISIBLE rather than GONE. The
        // 80dp tile therefore keeps its place and background, and the card does not change height.
        if (nativeAd.getIcon() != null
                && nativeAd.getIcon().getDrawable() != null) {
            iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setImageDrawable(null);
            iconView.setVisibility(View.INVISIBLE);
        }

        // The ad is passed to the base class only after every widget has been filled.
        setNativeAd(nativeAd);
    }

    private void applyRating(@Nullable Double rating, @Nullable String store) {
        // A zero or negative rating counts as no rating, so only a store name can keep the row
        // visible in that case.
        boolean hasRating = (rating != null && rating > 0);
        boolean hasStore = !TextUtils.isEmpty(store);
        if (!hasRating && !hasStore) {
            ratingRowView.setVisibility(View.GONE);
            return;
        }
        ratingRowView.setVisibility(View.VISIBLE);

        if (hasRating) {
            // Math.round rounds half up and the result is clamped to 0..STAR_COUNT: 4.4 gives 4
            // filled stars, 4.5 gives 5, and an out-of-range 7.0 still gives 5.
            int filled = (int) Math.max(0, Math.min(STAR_COUNT,
                    Math.round(rating)));
            android.graphics.drawable.Drawable f = ContextCompat.getDrawable(
                    getContext(), R.drawable.refined_banner_star_filled);
            android.graphics.drawable.Drawable e = ContextCompat.getDrawable(
                    getContext(), R.drawable.refined_banner_star_empty);
            for (int i = 0; i < STAR_COUNT; i++) {
                starViews[i].setVisibility(View.VISIBLE);
                starViews[i].setImageDrawable(i < filled ? f : e);
            }
        } else {
            for (ImageView s : starViews) s.setVisibility(View.GONE);
        }

        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (hasRating) {
            int start = sb.length();
            // Ratings within 0.05 of a whole number print as an integer: 4.02 shows "4" and 4.96
            // shows "5", while 4.3 shows "4.3". Locale.US keeps '.' as the decimal separator
            // whatever the device locale.
            if (Math.abs(rating - Math.round(rating)) < 0.05) {
                sb.append(String.valueOf((int) Math.round(rating)));
            } else {
                sb.append(String.format(Locale.US, "%.1f", rating));
            }
            sb.setSpan(new ForegroundColorSpan(COLOR_STAR_ON),
                    start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (hasStore) {
            // The separator is added only when a rating precedes the store, so a store-only row
            // shows just the store name.
            if (sb.length() > 0) sb.append(" · ");
            int start = sb.length();
            sb.append(store);
            sb.setSpan(new ForegroundColorSpan(COLOR_TEXT_SECONDARY),
                    start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ratingTextView.setText(sb);
    }

    /**
     * COLOR_STAR_ON colors the numeric rating text, not the star images, which come from drawable
     * resources. It matches the primary text color.
     */
    private static final int STAR_COUNT = 5;
    private static final int COLOR_TEXT_PRIMARY    = 0xFFF2EFE8;
    private static final int COLOR_TEXT_SECONDARY  = 0xFFB8BCC8;
    private static final int COLOR_STAR_ON         = 0xFFF2EFE8;
    private static final int COLOR_SCRIM           = 0xB3000000;
    private static final int COLOR_GLASS_FILL      = 0xCC141521;  // ~80% opaque dark
    private static final int COLOR_GLASS_STROKE    = 0x33FFFFFF;  // ~20% white
}
