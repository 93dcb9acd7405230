/*
 * Builds a full-screen native-ad layout in code and fills it from a NativeAd. onCreateContent
 * builds the view tree once, stores the text, image, star and button views in fields, and
 * registers the media, headline, icon, call-to-action and body views through the inherited
 * setters. bind later writes the ad's headline, rating, store, advertiser, body, call to action
 * and icon into those fields, using applyRating and formatRating for the star row and its label.
 * It then hands the ad to setNativeAd. bind depends on onCreateContent having run, since every
 * field it writes is assigned there, and CTA clicks go to the inherited callback when one is set.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
 * Full-screen interstitial creative.
 *
 * <p>Layout (top → bottom):
 * <ol>
 *   <li><b>Hero layer (65%)</b> — {@link MediaView} fills the area; a 140 dp gradient overlay sits
 *       at the bottom of the hero (overlapping MediaView) to smoothly fade bright creatives.</li>
 *   <li><b>Info row</b> — floats over the bottom of the hero with a 56 dp icon tile, title and ratings.</li>
 *   <li><b>Content panel (35%)</b> — dark panel with the ad's body text and a CTA pill with glow.</li>
 * </ol>
 */
public class RefinedInterstitialView extends RefinedFullscreenAdView {

    // Light, high-contrast text tuned for busy creative underneath.
    private static final int TEXT_TITLE      = 0xFFF2EFE8;
    /**
     * Secondary text colour, used for the store name, the advertiser subtitle, the rating label's
     * default colour and the body text; TEXT_TITLE is kept for the headline and the numeric
     * rating.
     */
    private static final int TEXT_META       = 0xFFB8BCC8;

    /**
     * Sizes starViews and bounds both star loops; applyRating clamps the filled count with a
     * literal 5, so the two must agree for every fill level to be reachable.
     */
    private static final int STAR_COUNT = 5;

    /**
     * Fills the whole hero layer with centre-cropped media and is registered through setMediaView.
     */
    private MediaView mediaView;
    private TextView  appNameView;
    /**
     * Visible only when there is no rating row and the advertiser string is non-empty; bind shows
     * it as "by " followed by the advertiser.
     */
    private TextView  advertiserSubtitleView;

    /**
     * Holds the STAR_COUNT star images followed by ratingTextView; it starts GONE and only bind or
     * applyRating change that.
     */
    private LinearLayout ratingRowView;
    /** Made in onCreateContent, which the base constructor runs before field initializers. */
    private ImageView[] starViews;
    /**
     * Shows the formatted rating and/or the store, each span coloured separately by applyRating.
     */
    private TextView  ratingTextView;

    private TextView  bodyView;

    /**
     * Pill-shaped call-to-action button; it is registered with setCallToActionView, and its click
     * listener forwards to callback.
     */
    private android.widget.Button ctaView;
    private ImageView             iconView;

    /**
     * Both constructors only delegate; the view tree comes from onCreateContent, reached through
     * the base constructor.
     */
    public RefinedInterstitialView(@NonNull Context context) { super(context); }
    public RefinedInterstitialView(@NonNull Context context, @Nullable AttributeSet attrs) { super(context, attrs); }

    /** Shows rating row when available; hides it when there is no star rating and no store. */
    private void applyRating(@Nullable Double starRatingD, @Nullable String store) {
        // A rating of zero or below counts as no rating, so the stars are hidden rather than drawn
        // all empty.
        boolean hasStars = starRatingD != null && starRatingD > 0;
        boolean hasStore = !TextUtils.isEmpty(store);
        // With neither a rating nor a store there is nothing to show, so the whole row collapses.
        // bind checks the same condition first, so this branch is not reached from bind.
        if (!hasStars && !hasStore) {
            ratingRowView.setVisibility(GONE);
            return;
        }
        ratingRowView.setVisibility(VISIBLE);
        if (hasStars) {
            // Math.round returns a long, which is then clamped to 0..5. For example, 4.5 rounds to
            // 5, 4.4 rounds to 4, and an out-of-range 7.2 becomes 5.
            int filled = (int) Math.max(0, Math.min(5, Math.round(starRatingD)));
            // One filled and one empty drawable are fetched per call and reused for every star in
            // the loop.
            Drawable filledStar = ContextCompat.getDrawable(getContext(), R.drawable.refined_banner_star_filled);
            Drawable emptyStar  = ContextCompat.getDrawable(getContext(), R.drawable.refined_banner_star_empty);
            for (int i = 0; i < STAR_COUNT; i++) {
                // Stars are made visible again because a previous store-only bind may have hidden
                // them.
                starViews[i].setVisibility(VISIBLE);
                starViews[i].setImageDrawable(i < filled ? filledStar : emptyStar);
            }
        } else {
            // Store without a rating: the stars collapse and only the store text remains in the
            // row.
            for (int i = 0; i < STAR_COUNT; i++) starViews[i].setVisibility(GONE);
        }
        // Builds a label such as "4 · StoreName" from a rating of 4.0 and a store, giving the
        // rating TEXT_TITLE and the store TEXT_META through separate spans.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (hasStars) {
            String rs = formatRating(starRatingD);
            int s = sb.length();
            sb.append(rs);
            sb.setSpan(new ForegroundColorSpan(TEXT_TITLE), s, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (hasStore) {
            // The separator is added only when rating text comes before it, so a store-only label
            // has no leading dot.
            if (sb.length() > 0) sb.append(" · ");
            int s = sb.length();
            sb.append(store);
            sb.setSpan(new ForegroundColorSpan(TEXT_META), s, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ratingTextView.setText(sb);
    }

    /** Whole numbers without decimals, otherwise one decimal place. */
    private static String formatRating(double r) {
        // Values within 0.05 of a whole number print without decimals: 4.02 gives "4" and 4.96
        // gives "5", while 4.5 goes to the formatter and gives "4.5". Locale.US keeps the decimal
        // separator a dot in every device locale.
        if (Math.abs(r - Math.round(r)) < 0.05) {
            return String.valueOf((int) Math.round(r));
        }
        return String.format(Locale.US, "%.1f", r);
    }

    // ============================================================================================
    // Bind
    // ============================================================================================

    @Override
    public void bind(@NonNull NativeAd ad) {
        // A null headline becomes an empty string so that text from a previous ad is overwritten
        // rather than left in place.
        appNameView.setText(ad.getHeadline() != null ? ad.getHeadline() : "");

        Double starRating = ad.getStarRating();
        String store = ad.getStore();
        String advertiser = ad.getAdvertiser();
        // Same test as applyRating's early return; the rating row takes priority over the
        // advertiser subtitle, and only one of them is shown.
        boolean showRatingRow = (starRating != null && starRating > 0) || !TextUtils.isEmpty(store);
        if (showRatingRow) {
            applyRating(starRating, store);
            // The subtitle is hidden and cleared so that a rebind does not bring back an earlier
            // advertiser line.
            advertiserSubtitleView.setVisibility(GONE);
            advertiserSubtitleView.setText("");
        } else if (!TextUtils.isEmpty(advertiser)) {
            // The row is hidden here because applyRating is not called on this branch, and an
            // earlier bind may have left the row visible.
            ratingRowView.setVisibility(GONE);
            advertiserSubtitleView.setText("by " + advertiser);
            advertiserSubtitleView.setVisibility(VISIBLE);
        } else {
            ratingRowView.setVisibility(GONE);
            advertiserSubtitleView.setVisibility(GONE);
        }

        String body = ad.getBody();
        bodyView.setText(body != null ? body : "");
        // A null or empty body collapses the view, so its 20 dp bottom margin also disappears and
        // the centred panel holds only the CTA.
        bodyView.setVisibility(TextUtils.isEmpty(body) ? GONE : VISIBLE);

        String cta = ad.getCallToAction();
        // An empty or null call to action falls back to the literal "Install".
        ctaView.setText(TextUtils.isEmpty(cta) ? "Install" : cta);

        // Both the image and its drawable must be present; otherwise the else branch runs.
        if (ad.getIcon() != null && ad.getIcon().getDrawable() != null) {
            iconView.setImageDrawable(ad.getIcon().getDrawable());
            iconView.setVisibility(VISIBLE);
        } else {
            // No icon: clear it and hide the view while keeping its space in the layout.
            iconView.setImageDrawable(null);
            // INVISIBLE rather than GONE keeps the 56 dp tile size, so the title column does not
            // shift left.
            iconView.setVisibility(INVISIBLE);
        }

        // Called last, after every registered view already holds the new ad's content.
        setNativeAd(ad);
    }

    // ============================================================================================
    // Content construction
    // ============================================================================================

    @Override
    protected void onCreateContent() {
        // Screen density, passed to dp() and also used directly for pixel values such as
        // elevation, shadow radius and stroke width.
        final float d = getResources().getDisplayMetrics().density;

        // Root vertical column.
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // The root column fills this view; the hero layer and the content panel split its height
        // by weight.
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(root);

        // ---------- Hero layer (65%) ---------------------------------------------------------
        // MediaView + floating glass info card anchored to its bottom.
        FrameLayout heroLayer = new FrameLayout(getContext());
        heroLayer.setClipChildren(true);
        // Zero height with weight 0.65 here and 0.35 on the content panel splits the column. For
        // example, an 800 px column gives 520 px to the hero and 280 px to the panel.
        heroLayer.setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.65f));
        heroLayer.setBackgroundColor(0xFF0B0C14);
        root.addView(heroLayer);

        mediaView = new MediaView(getContext());
        // Centre crop fills the hero area without letterboxing; edges of creatives with a
        // different aspect ratio are cut off.
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        // Excluded from accessibility, so screen readers skip the media and read the headline,
        // body and CTA.
        mediaView.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        heroLayer.addView(mediaView, mlp);

        // Bottom gradient overlay — fades image into dark panel for readable glass card.
        View heroBottomGradient = new View(getContext());
        heroBottomGradient.setBackground(new HeroBottomGradientDrawable());
        // The overlay is 140 dp tall (280 px at density 2) and pinned to the bottom. It is added
        // after the media view, so it draws over it.
        FrameLayout.LayoutParams gradParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(140, d), Gravity.BOTTOM);
        heroLayer.addView(heroBottomGradient, gradParams);

        // Horizontal glass container.
        LinearLayout glassContainer = new LinearLayout(getContext());
        glassContainer.setOrientation(LinearLayout.HORIZONTAL);
        glassContainer.setGravity(Gravity.CENTER_VERTICAL);
        // Turning off baseline alignment stops the icon tile being shifted to line up with the
        // title's text baseline; children stay vertically centred.
        glassContainer.setBaselineAligned(false);
        FrameLayout.LayoutParams glassLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START);
        // Insets the info row 20 dp from the sides and bottom so that it sits over the darkest
        // part of the gradient.
        glassLp.setMargins(dp(20, d), 0, dp(20, d), dp(20, d));
        glassContainer.setLayoutParams(glassLp);
        heroLayer.addView(glassContainer);

        // Left column — dark app icon tile (56 dp) with thin stroke, rounded clip and soft shadow.
        FrameLayout iconTile = new FrameLayout(getContext());
        int iconTileSize    = dp(56, d);
        int iconTileRadius  = dp(14, d);
        // The tile is 56 dp square (168 px at density 3), with a 12 dp gap before the title
        // column.
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconTileSize, iconTileSize);
        iconLp.setMarginEnd(dp(12, d));
        iconTile.setLayoutParams(iconLp);

        android.graphics.drawable.GradientDrawable whiteTileBg =
                new android.graphics.drawable.GradientDrawable();
        whiteTileBg.setColor(0xFF1E1F2B);
        whiteTileBg.setCornerRadius(iconTileRadius);
        // The stroke is 1 dp rounded to pixels and never below 1. At density 0.75 it gives (int)
        // 1.25 = 1, and at 1.5 it gives (int) 2.0 = 2.
        whiteTileBg.setStroke(Math.max(1, (int) (1f * d + 0.5f)),
                0x1AFFFFFF);
        iconTile.setBackground(whiteTileBg);
        // Elevation casts its shadow from the outline set next, so the shadow follows the 14 dp
        // rounded corners.
        iconTile.setElevation(4f * d);
        iconTile.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, android.graphics.Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), iconTileRadius);
            }
        });
        // Clips the icon image to the same rounded rectangle, so square icons do not poke out past
        // the tile's corners.
        iconTile.setClipToOutline(true);

        iconView = new ImageView(getContext());
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams iconViewLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        iconTile.addView(iconView, iconViewLp);
        glassContainer.addView(iconTile);

        // Middle column — Title (18 sp) + subtitle + Rating row.
        LinearLayout infoColumn = new LinearLayout(getContext());
        infoColumn.setOrientation(LinearLayout.VERTICAL);
        infoColumn.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        glassContainer.addView(infoColumn);

        // App name — 18 sp Bold, ellipsize end 1 line, thick soft text-shadow.
        appNameView = new TextView(getContext());
        appNameView.setTextColor(TEXT_TITLE);
        appNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        appNameView.setMaxLines(1);
        appNameView.setEllipsize(TextUtils.TruncateAt.END);
        appNameView.setIncludeFontPadding(false);
        
        // Bold typeface, falling back to the current typeface in bold.
        try {
            // Asks for the medium sans-serif family in bold; any failure falls back to a bold
            // version of the view's current typeface.
            appNameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        } catch (Throwable t) {
            appNameView.setTypeface(appNameView.getTypeface(), Typeface.BOLD);
        }

        // Soft text shadow
        appNameView.setShadowLayer(3f * d * 2, 0, 2f * d, 0xCC000000);
        infoColumn.addView(appNameView);

        // Advertiser fallback row.
        advertiserSubtitleView = new TextView(getContext());
        advertiserSubtitleView.setTextColor(TEXT_META);
        advertiserSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        advertiserSubtitleView.setMaxLines(1);
        advertiserSubtitleView.setEllipsize(TextUtils.TruncateAt.END);
        advertiserSubtitleView.setIncludeFontPadding(false);
        advertiserSubtitleView.setShadowLayer(4f * d, 0, 1f * d, 0xCC000000);
        LinearLayout.LayoutParams advLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        advLp.topMargin = dp(4, d);
        advertiserSubtitleView.setLayoutParams(advLp);
        // Starts hidden; bind decides whether it or the rating row is shown.
        advertiserSubtitleView.setVisibility(GONE);
        infoColumn.addView(advertiserSubtitleView);

        // Rating row — 5 stars (12 dp × 1 dp gap) + rating value and store.
        ratingRowView = new LinearLayout(getContext());
        ratingRowView.setOrientation(LinearLayout.HORIZONTAL);
        ratingRowView.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams ratingLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ratingLp.topMargin = dp(4, d);
        ratingRowView.setLayoutParams(ratingLp);
        ratingRowView.setVisibility(GONE);
        infoColumn.addView(ratingRowView);

        int starSize = dp(12, d);
        starViews = new ImageView[STAR_COUNT];
        for (int i = 0; i < STAR_COUNT; i++) {
            ImageView star = new ImageView(getContext());
            star.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams starLp = new LinearLayout.LayoutParams(starSize, starSize);
            // The margin goes only before the second and later stars, so the row of stars is 5 ×
            // 12 + 4 × 1 = 64 dp wide.
            if (i > 0) starLp.setMarginStart(dp(1, d));
            star.setLayoutParams(starLp);
            ratingRowView.addView(star);
            starViews[i] = star;
        }

        ratingTextView = new TextView(getContext());
        ratingTextView.setTextColor(TEXT_META);
        ratingTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        ratingTextView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams rvLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 6 dp gap separates the last star from the label; the same gap applies when the stars
        // are GONE and only the store shows.
        rvLp.setMarginStart(dp(6, d));
        ratingTextView.setLayoutParams(rvLp);
        ratingRowView.addView(ratingTextView);

        // ---------- Content panel (35%) ------------------------------------------------------
        LinearLayout contentPanel = new LinearLayout(getContext());
        contentPanel.setOrientation(LinearLayout.VERTICAL);
        // Centres the body and CTA vertically in the 35% panel, so short bodies leave equal space
        // above and below.
        contentPanel.setGravity(Gravity.CENTER);
        // Solid opaque background (high-contrast vs. media layer above).
        contentPanel.setBackgroundColor(0xFF14151F);
        // Clipping is disabled so that the CTA wrapper, which uses negative margins, can draw its
        // glow into the panel padding.
        contentPanel.setClipChildren(false);
        contentPanel.setClipToPadding(false);
        contentPanel.setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.35f));
        // The 28 dp side padding sets the pill's horizontal edges, because the wrapper's negative
        // margins are cancelled by the pill's own glowPad margins.
        contentPanel.setPadding(dp(28, d), dp(20, d), dp(28, d), dp(24, d));
        root.addView(contentPanel);

        // Body text (max 3 lines, centered).
        bodyView = new TextView(getContext());
        bodyView.setTextColor(TEXT_META);
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        bodyView.setMaxLines(3);
        bodyView.setEllipsize(TextUtils.TruncateAt.END);
        bodyView.setIncludeFontPadding(false);
        // Adds 3 dp between lines with the multiplier left at 1, which gives up to three lines of
        // centred body text.
        bodyView.setLineSpacing(dp(3, d), 1f);
        bodyView.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyLp.bottomMargin = dp(20, d);
        bodyView.setLayoutParams(bodyLp);
        contentPanel.addView(bodyView);

        // CTA pill (52 dp) with a glow layer behind it.
        int ctaH = dp(52, d);
        int glowPad = dp(8, d);
        int ctaRadiusPx = ctaH / 2;

        // Wrapper allows glow to extend beyond the pill bounds
        FrameLayout ctaWrapper = new FrameLayout(getContext());
        ctaWrapper.setClipChildren(false);
        ctaWrapper.setClipToPadding(false);
        LinearLayout.LayoutParams ctaWrapperLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ctaH + glowPad * 2);
        ctaWrapperLp.leftMargin  = -glowPad;
        ctaWrapperLp.rightMargin = -glowPad;
        ctaWrapper.setLayoutParams(ctaWrapperLp);
        contentPanel.addView(ctaWrapper);

        // Glow layer — fills the wrapper, slightly larger than the pill.
        View ctaGlow = new View(getContext());
        // The glow's corner radius is half the wrapper height, 34 dp in pixels, so the glow stays
        // a full pill at the larger size.
        ctaGlow.setBackground(new GlowPillDrawable(0xFFF1ECE0, d, (ctaH + glowPad * 2) / 2f));
        ctaWrapper.addView(ctaGlow, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Primary action — light pill, dark text, no all-caps, soft shadow.
        // defStyleAttr 0 so no platform button style is applied.
        ctaView = new android.widget.Button(getContext(), null, 0);
        // Dark text matching the panel colour, set on the light pill background.
        ctaView.setTextColor(0xFF14151F);
        ctaView.setAllCaps(false);
        ctaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        try {
            ctaView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        } catch (Throwable t) {
            // keep the default typeface if sans-serif-medium fails
        }
        ctaView.setIncludeFontPadding(false);
        ctaView.setGravity(Gravity.CENTER);
        // Removing the state-list animator keeps the button at its fixed 4 dp elevation instead of
        // the default press animation.
        ctaView.setStateListAnimator(null);

        android.graphics.drawable.GradientDrawable ctaBg =
                new android.graphics.drawable.GradientDrawable();
        ctaBg.setColor(0xFFF1ECE0);
        ctaBg.setCornerRadius(ctaH / 2f);
        android.graphics.drawable.RippleDrawable rippleBg =
                new android.graphics.drawable.RippleDrawable(
                        android.content.res.ColorStateList.valueOf(0x33000000), ctaBg, null);
        // The ripple draws a translucent dark wash over the light pill when pressed.
        ctaView.setBackground(rippleBg);
        FrameLayout.LayoutParams ctaLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, ctaH, Gravity.CENTER);
        // Equal margins of glowPad centre the 52 dp pill inside the 68 dp wrapper, leaving the
        // glow visible on every side.
        ctaLp.setMargins(glowPad, glowPad, glowPad, glowPad);
        ctaView.setLayoutParams(ctaLp);
        ctaView.setPadding(dp(24, d), 0, dp(24, d), 0);

        // Soft shadow + clip so ripple stays in bounds.
        ctaView.setElevation(4f * d);
        ctaView.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, android.graphics.Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ctaRadiusPx);
            }
        });
        // Clipping to the rounded outline keeps the ripple and the shadow inside the pill shape.
        ctaView.setClipToOutline(true);
        ctaView.setOnClickListener(v -> {
            // Clicks are ignored until a callback has been assigned.
            if (callback != null) callback.onCtaClicked();
        });
        ctaWrapper.addView(ctaView);

        // Attach the attention effect to the CTA and its glow layer.
        installCtaAttention(ctaView, ctaGlow);

        // Register views with the SDK.
        setMediaView(mediaView);
        setHeadlineView(appNameView);
        setIconView(iconView);
        setCallToActionView(ctaView);
        setBodyView(bodyView);
    }

    // ============================================================================================
    // Custom drawables
    // ============================================================================================

    /** Linear top-to-bottom gradient: transparent → content panel colour. Blends hero into content panel. */
    static final class HeroBottomGradientDrawable extends Drawable {
        /**
         * Anti-aliased paint; its shader is rebuilt on each draw from the current bounds.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override public void draw(@NonNull Canvas canvas) {
            Rect b = getBounds();
            // Skips drawing for empty bounds, for example before layout has given the view a size.
            if (b.width() <= 0 || b.height() <= 0) return;
            // The start colour has zero alpha, so the top of the overlay leaves the media fully
            // visible and only its lower part darkens.
            int start = 0x000B0C14; // Fully transparent deep tint
            // Same opaque value as the content panel background, so the overlay's bottom edge
            // meets the panel without a visible seam.
            int end   = 0xFF14151F; // Matches the content panel
            paint.setShader(new LinearGradient(
                    b.left, b.top, b.left, b.bottom,
                    start, end, Shader.TileMode.CLAMP));
            canvas.drawRect(b, paint);
        }
        /**
         * Alpha and colour filter are passed on to the paint, so they apply on the next draw.
         */
        @Override public void setAlpha(int a) { paint.setAlpha(a); }
        @Override public void setColorFilter(@Nullable android.graphics.ColorFilter f) { paint.setColorFilter(f); }
        /**
         * Reported as translucent because the gradient begins fully transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
