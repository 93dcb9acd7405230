/*
 * Builds a two-part full-screen interstitial in code and fills it from a native ad.
 * onCreateContent creates a vertical root that equal weights split into a media area and a rounded
 * store panel. It keeps the panel's views in fields and registers them as ad asset views. bind
 * then writes one ad's headline, rating or advertiser line, body, CTA label and icon into those
 * fields before calling setNativeAd. The star row and the advertiser line are alternatives: bind
 * shows at most one of them. The CTA forwards clicks to the base class callback when one is set.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.Locale;

/**
 * RefinedInterstitialSplitView — the APP_STORE_SPLIT interstitial: the media fills the upper
 * half, and the lower half is an app-store style panel (icon, name, stars with store or the
 * advertiser, body, a gold CTA).
 */
public class RefinedInterstitialSplitView extends RefinedFullscreenAdView {

    /**
     * Number of star images built in onCreateContent, and the upper clamp for filled stars in
     * bind.
     */
    private static final int STAR_COUNT = 5;

    private MediaView mediaView;
    private ImageView iconView;
    private TextView appNameView;
    private TextView advertiserSubtitleView;
    /**
     * Holds the stars and the rating text; it is also registered as the star-rating asset view.
     */
    private LinearLayout ratingRowView;
    /** Made in onCreateContent, which the base constructor runs before field initializers. */
    private ImageView[] starViews;
    private TextView ratingTextView;
    private TextView bodyView;
    private Button ctaView;

    public RefinedInterstitialSplitView(@NonNull Context context) { super(context); }

    public RefinedInterstitialSplitView(@NonNull Context context, @Nullable AttributeSet attrs) { super(context, attrs); }

    @Override
    public void bind(@NonNull NativeAd ad) {
        appNameView.setText(ad.getHeadline() != null ? ad.getHeadline() : "");

        Double starRating = ad.getStarRating();
        String store = ad.getStore();
        String advertiser = ad.getAdvertiser();
        // Only a positive rating counts; null or 0 shows no stars.
        boolean hasStars = starRating != null && starRating > 0;
        // Cases: stars and store → stars plus "4.4 · Store"; store only → stars hidden and the row
        // shows just the store; stars only → stars plus "4.4"; neither → row hidden and the
        // advertiser line is used instead.
        if (hasStars || !TextUtils.isEmpty(store)) {
            ratingRowView.setVisibility(VISIBLE);
            // Math.round returns a long, which is clamped to 0..5 before the cast: 4.4 → 4 filled,
            // 4.5 → 5, 7 → 5. A rating of 0.3 still counts as stars but fills none.
            int filled = hasStars ? (int) Math.max(0, Math.min(STAR_COUNT, Math.round(starRating))) : 0;
            // Both drawables are fetched once per bind and shared across the five star views.
            Drawable full = ContextCompat.getDrawable(getContext(), R.drawable.refined_banner_star_filled);
            Drawable empty = ContextCompat.getDrawable(getContext(), R.drawable.refined_banner_star_empty);
            for (int i = 0; i < STAR_COUNT; i++) {
                // Visibility is reset on every star, so a store-only ad bound after a rated one
                // hides them.
                starViews[i].setVisibility(hasStars ? VISIBLE : GONE);
                starViews[i].setImageDrawable(i < filled ? full : empty);
            }
            // Locale.US keeps a dot as the decimal separator: 4.44 → "4.4".
            String rating = hasStars ? String.format(Locale.US, "%.1f", starRating) : "";
            String sep = hasStars && !TextUtils.isEmpty(store) ? " \u00b7 " : "";
            ratingTextView.setText(rating + sep + (TextUtils.isEmpty(store) ? "" : store));
            // The advertiser line is cleared and hidden whenever the rating row is shown.
            advertiserSubtitleView.setText("");
            advertiserSubtitleView.setVisibility(GONE);
        } else {
            ratingRowView.setVisibility(GONE);
            // Example: advertiser "Acme" → "by Acme"; empty or null → hidden.
            advertiserSubtitleView.setText(TextUtils.isEmpty(advertiser) ? "" : "by " + advertiser);
            advertiserSubtitleView.setVisibility(TextUtils.isEmpty(advertiser) ? GONE : VISIBLE);
        }

        String body = ad.getBody();
        bodyView.setText(body != null ? body : "");
        // An empty body collapses the view along with its 16dp top margin.
        bodyView.setVisibility(TextUtils.isEmpty(body) ? GONE : VISIBLE);

        String cta = ad.getCallToAction();
        // Default label used when the ad has no call to action.
        ctaView.setText(TextUtils.isEmpty(cta) ? "Install" : cta);

        if (ad.getIcon() != null && ad.getIcon().getDrawable() != null) {
            iconView.setImageDrawable(ad.getIcon().getDrawable());
            iconView.setVisibility(VISIBLE);
        } else {
            iconView.setImageDrawable(null);
            // INVISIBLE keeps the 64dp slot, so the name column stays in place.
            iconView.setVisibility(INVISIBLE);
        }

        // Passed last, once every registered view holds this ad's content.
        setNativeAd(ad);
    }

    @Override
    protected void onCreateContent() {
        final float d = getResources().getDisplayMetrics().density;
        final int pad = dp(24f, d);

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Upper half: the media on the dark base.
        FrameLayout mediaHalf = new FrameLayout(getContext());
        mediaHalf.setBackgroundColor(COLOR_BG_BOTTOM);
        // Zero height with weight 1, the same weight as the panel, so the two share the root's
        // height.
        root.addView(mediaHalf, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        mediaView = new MediaView(getContext());
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        mediaHalf.addView(mediaView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Lower half: the store panel, rounded at the top edge where it meets the media.
        final float corner = dp(20f, d);
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(COLOR_PANEL);
        // Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the two top
        // corners are rounded.
        panelBg.setCornerRadii(new float[]{corner, corner, corner, corner, 0, 0, 0, 0});
        panel.setBackground(panelBg);
        panel.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams panelLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        // The negative margin pulls the panel up by the 20dp corner radius, so the media, not
        // empty space, shows behind the rounded corners. Weights split the leftover height
        // including this overlap, so each half gets half the root height plus 20dp.
        panelLp.topMargin = -(int) corner;
        root.addView(panel, panelLp);

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBaselineAligned(false);
        panel.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final int iconCorner = dp(14f, d);
        iconView = new ImageView(getContext());
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Clips the icon to 14dp rounded corners at whatever size it is measured.
        iconView.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), iconCorner);
            }
        });
        iconView.setClipToOutline(true);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(64f, d), dp(64f, d));
        iconLp.setMarginEnd(dp(14f, d));
        header.addView(iconView, iconLp);

        LinearLayout info = new LinearLayout(getContext());
        info.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the text column all the width left after the 64dp icon
        // and its 14dp margin.
        header.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        appNameView = new TextView(getContext());
        appNameView.setTextColor(COLOR_HEADLINE);
        appNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        // The name may wrap to two lines before it is ellipsized.
        appNameView.setMaxLines(2);
        appNameView.setEllipsize(TextUtils.TruncateAt.END);
        appNameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        info.addView(appNameView);

        ratingRowView = new LinearLayout(getContext());
        ratingRowView.setOrientation(LinearLayout.HORIZONTAL);
        ratingRowView.setGravity(Gravity.CENTER_VERTICAL);
        // Hidden until bind chooses between the rating row and the advertiser line.
        ratingRowView.setVisibility(GONE);
        LinearLayout.LayoutParams ratingLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ratingLp.topMargin = dp(4f, d);
        info.addView(ratingRowView, ratingLp);

        // Stars are created without images; bind assigns the filled or empty drawable.
        starViews = new ImageView[STAR_COUNT];
        int starSize = dp(12f, d);
        for (int i = 0; i < STAR_COUNT; i++) {
            ImageView star = new ImageView(getContext());
            star.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams starLp = new LinearLayout.LayoutParams(starSize, starSize);
            // 1dp gap between neighbouring stars, with none before the first.
            if (i > 0) starLp.setMarginStart(dp(1f, d));
            ratingRowView.addView(star, starLp);
            starViews[i] = star;
        }

        ratingTextView = new TextView(getContext());
        ratingTextView.setTextColor(COLOR_BODY);
        ratingTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        ratingTextView.setMaxLines(1);
        LinearLayout.LayoutParams rtLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rtLp.setMarginStart(dp(6f, d));
        ratingRowView.addView(ratingTextView, rtLp);

        advertiserSubtitleView = new TextView(getContext());
        advertiserSubtitleView.setTextColor(COLOR_MUTED);
        advertiserSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        advertiserSubtitleView.setMaxLines(1);
        advertiserSubtitleView.setVisibility(GONE);
        info.addView(advertiserSubtitleView);

        bodyView = new TextView(getContext());
        bodyView.setTextColor(COLOR_BODY);
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        // The body is capped at three lines.
        bodyView.setMaxLines(3);
        bodyView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bodyLp.topMargin = dp(16f, d);
        panel.addView(bodyView, bodyLp);

        View spacer = new View(getContext());
        // A weight-1 spacer pushes the CTA to the panel's bottom padding.
        panel.addView(spacer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        final int ctaHeight = dp(52f, d);
        // The same geometry: a 52dp pill inside a 68dp frame widened 8dp per side. The button
        // lines up with the panel padding and the glow fills the whole frame.
        final int outset = dp(8f, d);
        FrameLayout ctaFrame = new FrameLayout(getContext());
        ctaFrame.setClipChildren(false);
        LinearLayout.LayoutParams ctaFrameLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, outset * 2 + ctaHeight);
        ctaFrameLp.leftMargin = -outset;
        ctaFrameLp.rightMargin = -outset;
        panel.addView(ctaFrame, ctaFrameLp);

        View ctaGlow = new View(getContext());
        // Gold glow with a 34dp radius, half the frame height.
        ctaGlow.setBackground(new GlowPillDrawable(COLOR_ACCENT_GOLD, d, (ctaHeight + outset * 2) / 2f));
        ctaFrame.addView(ctaGlow, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // A style attribute of 0 means no theme button styling; the gold pill below is the whole
        // look.
        ctaView = new Button(getContext(), null, 0);
        ctaView.setTextColor(COLOR_CTA_PRIMARY_TEXT);
        ctaView.setAllCaps(false);
        ctaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        ctaView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        ctaView.setGravity(Gravity.CENTER);
        ctaView.setStateListAnimator(null);
        GradientDrawable ctaBg = new GradientDrawable();
        ctaBg.setColor(COLOR_ACCENT_GOLD);
        ctaBg.setCornerRadius(ctaHeight / 2f);
        // The stroke is at least 1px, rounded from the density.
        ctaBg.setStroke(Math.max(1, (int) (1f * d + 0.5f)), COLOR_ACCENT_GOLD_DARK);
        ctaView.setBackground(new RippleDrawable(ColorStateList.valueOf(COLOR_CTA_PRIMARY_RIPPLE), ctaBg, null));
        FrameLayout.LayoutParams ctaLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, ctaHeight, Gravity.CENTER);
        ctaLp.setMargins(outset, outset, outset, outset);
        ctaFrame.addView(ctaView, ctaLp);
        // Taps are forwarded only when a callback is set.
        ctaView.setOnClickListener(v -> {
            if (callback != null) callback.onCtaClicked();
        });
        installCtaAttention(ctaView, ctaGlow);

        setMediaView(mediaView);
        setHeadlineView(appNameView);
        setIconView(iconView);
        // The row registered as the star rating may show only the store text when the ad has no
        // rating.
        setStarRatingView(ratingRowView);
        setBodyView(bodyView);
        setCallToActionView(ctaView);
    }
}
