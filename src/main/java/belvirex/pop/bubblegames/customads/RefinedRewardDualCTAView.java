/*
 * Builds and fills a full-screen rewarded native ad layout whose lower area ends in two stacked
 * call-to-action buttons. onCreateContent creates every view in code: a media area with a floating
 * reward pill over it, then a content column with the icon, headline, an optional rating or
 * advertiser line, the body, a spacer, and the two buttons. It hands these views to the base
 * class. bind copies one NativeAd's fields into those views, and setReward rewrites the reward
 * wording whenever it runs. bind dereferences the views onCreateContent creates, so it can only
 * run after that build. The secondary button routes to DualCtaListener when one is set and
 * otherwise to the same callback as the primary button.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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

/**
 * Refined Reward — Dual CTA variant.
 * The bottom has a two-button stack: a large primary "▶ Watch Ad" gold pill
 * (the primary CTA) plus a secondary outline button below it, which notifies
 * the {@link DualCtaListener} or falls back to the primary callback.
 */
public class RefinedRewardDualCTAView extends RefinedFullscreenAdView {

    /**
     * Sizes starViews; the star loops in onCreateContent and applyRating iterate exactly five
     * times.
     */
    private static final int STAR_COUNT = 5;

    /**
     * Optional hook for the outline button. While it is null, a secondary tap falls back to
     * callback.onCtaClicked, so both buttons behave alike.
     */
    public interface DualCtaListener {
        /** Secondary CTA tapped. */
        void onSecondaryCtaClicked();
    }

    /** Made in onCreateContent, which the base constructor runs before field initializers. */
    private ImageView[] starViews;

    private MediaView mediaView;
    private TextView rewardPillView;
    private ImageView iconView;
    private TextView appNameView;
    private TextView advertiserSubtitleView;
    private android.widget.LinearLayout ratingRowView;
    private TextView ratingTextView;
    private TextView bodyView;
    private Button primaryCtaView;
    private Button secondaryCtaView;

    /**
     * Stays at or above zero through setReward. Zero selects the wording with no amount in
     * applyRewardTexts.
     */
    private int rewardAmount = 0;
    /**
     * Used only when rewardAmount is above zero. setReward substitutes "Coins" for a null or empty
     * currency.
     */
    private String rewardCurrency = "Coins";
    @Nullable private DualCtaListener dualCtaListener;

    public RefinedRewardDualCTAView(@NonNull Context c) { super(c); }
    public RefinedRewardDualCTAView(@NonNull Context c, @Nullable AttributeSet a) { super(c, a); }

    /**
     * Clamps and stores the reward, then refreshes both labels at once. Example: setReward(-10,
     * "") stores 0 and "Coins", which shows "Watch ad for reward". Returns this, so calls can be
     * chained with setDualCtaListener.
     */
    public RefinedRewardDualCTAView setReward(int amount, @Nullable String currency) {
        this.rewardAmount = Math.max(0, amount);
        this.rewardCurrency = TextUtils.isEmpty(currency) ? "Coins" : currency;
        applyRewardTexts();
        return this;
    }

    public RefinedRewardDualCTAView setDualCtaListener(@Nullable DualCtaListener l) {
        this.dualCtaListener = l;
        return this;
    }

    /**
     * Returns early while the views do not exist yet, so a reward set before the build only stores
     * values; the call at the end of onCreateContent applies them later. Example: 50 Gems gives
     * the pill "Watch to earn 50 Gems" and the button "▶  Watch Ad · Get 50 Gems".
     */
    private void applyRewardTexts() {
        if (rewardPillView == null || primaryCtaView == null) return;
        if (rewardAmount > 0) {
            String amt = " " + rewardAmount + " " + rewardCurrency;
            rewardPillView.setText("Watch to earn" + amt);
            primaryCtaView.setText("▶  Watch Ad · Get" + amt);
        } else {
            rewardPillView.setText("Watch ad for reward");
            primaryCtaView.setText("▶  Watch Ad");
        }
    }

    /**
     * Builds the whole view tree once. The media area and the content area share the height
     * through weights 0.40 and 0.60 with zero base height. On a 1000 px tall view, that gives
     * about 400 px and 600 px.
     */
    @Override protected void onCreateContent() {
        final float density = getResources().getDisplayMetrics().density;

        LinearLayout vertLayout = new LinearLayout(getContext());
        vertLayout.setOrientation(LinearLayout.VERTICAL);
        vertLayout.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(vertLayout);

        FrameLayout mediaContainer = new FrameLayout(getContext());
        // Crops the center-cropped media to its 40% slot.
        mediaContainer.setClipChildren(true);
        mediaContainer.setBackgroundColor(0xFF0B0C14);
        LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 0.40f);
        mediaContainer.setLayoutParams(mediaParams);
        vertLayout.addView(mediaContainer);

        mediaView = new MediaView(getContext());
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        // The media is hidden from accessibility services; the headline and body carry the
        // readable text.
        mediaView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        mediaContainer.addView(mediaView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        rewardPillView = new TextView(getContext());
        rewardPillView.setTextColor(0xFF1C1F26);
        rewardPillView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        rewardPillView.setMaxLines(1);
        rewardPillView.setEllipsize(TextUtils.TruncateAt.END);
        rewardPillView.setIncludeFontPadding(false);
        rewardPillView.setGravity(Gravity.CENTER);
        // Falls back to bolding the current typeface if creating the named family throws.
        try {
            rewardPillView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        } catch (Throwable t) {
            rewardPillView.setTypeface(rewardPillView.getTypeface(), Typeface.BOLD);
        }
        final int chipH = (int)dp(40, density);
        // A radius of half the chip height makes both ends of the gold pill fully round.
        rewardPillView.setBackground(new RefinedRewardView.GoldPillDrawable(density, chipH / 2f));
        rewardPillView.setPadding((int)dp(22, density), 0, (int)dp(22, density), 0);
        FrameLayout.LayoutParams chipParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, chipH, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // Pins the reward pill near the top of the media, centered horizontally and raised above
        // it by elevation.
        chipParams.topMargin = (int)dp(58, density);
        rewardPillView.setLayoutParams(chipParams);
        rewardPillView.setElevation(density * 10f);
        mediaContainer.addView(rewardPillView);

        LinearLayout contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.setBackgroundColor(0xFF14151F);
        // Clipping is turned off so the icon shadow and the primary button's glow can draw past
        // child and padding bounds.
        contentLayout.setClipChildren(false);
        contentLayout.setClipToPadding(false);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 0.60f);
        contentLayout.setLayoutParams(contentParams);
        contentLayout.setPadding((int)dp(28, density), (int)dp(18, density),
                (int)dp(28, density), (int)dp(20, density));
        vertLayout.addView(contentLayout);

        FrameLayout iconContainer = new FrameLayout(getContext());
        final int iconSize = (int)dp(56, density);
        final int iconCorner = (int)dp(14, density);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        iconContainer.setLayoutParams(iconParams);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setColor(0xFF1E1F2B);
        iconBg.setCornerRadius(iconCorner);
        // Rounds the stroke to whole pixels with a 1 px minimum. Density 1.5 gives 2 px, 0.75
        // gives 1 px, and 0.4 would give 0 but is raised to 1.
        iconBg.setStroke(Math.max(1,(int)(1*density+0.5f)), 0x1AFFFFFF);
        iconContainer.setBackground(iconBg);
        iconContainer.setElevation(3f * density);
        // The outline matches the background's corner radius. With clipToOutline, the icon image
        // is cut to the same rounded square.
        iconContainer.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0,0,v.getWidth(),v.getHeight(), iconCorner);
            }
        });
        iconContainer.setClipToOutline(true);

        iconView = new ImageView(getContext());
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconContainer.addView(iconView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        contentLayout.addView(iconContainer);

        appNameView = new TextView(getContext());
        appNameView.setTextColor(0xFFF2EFE8);
        appNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        appNameView.setMaxLines(1);
        appNameView.setEllipsize(TextUtils.TruncateAt.END);
        appNameView.setIncludeFontPadding(false);
        appNameView.setGravity(Gravity.CENTER);
        try {
            appNameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        } catch (Throwable t) {
            appNameView.setTypeface(appNameView.getTypeface(), Typeface.BOLD);
        }
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = (int)dp(10, density);
        appNameView.setLayoutParams(nameParams);
        contentLayout.addView(appNameView);

        advertiserSubtitleView = new TextView(getContext());
        advertiserSubtitleView.setTextColor(0xFFB8BCC8);
        advertiserSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        advertiserSubtitleView.setMaxLines(1);
        advertiserSubtitleView.setEllipsize(TextUtils.TruncateAt.END);
        advertiserSubtitleView.setIncludeFontPadding(false);
        advertiserSubtitleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        subParams.topMargin = (int)dp(4, density);
        advertiserSubtitleView.setLayoutParams(subParams);
        // Starts hidden. bind shows it only when there is an advertiser and no rating or store.
        advertiserSubtitleView.setVisibility(View.GONE);
        contentLayout.addView(advertiserSubtitleView);

        ratingRowView = new android.widget.LinearLayout(getContext());
        ratingRowView.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        ratingRowView.setGravity(Gravity.CENTER);
        android.widget.LinearLayout.LayoutParams rowParams = new android.widget.LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = (int)dp(6, density);
        rowParams.gravity = Gravity.CENTER_HORIZONTAL;
        ratingRowView.setLayoutParams(rowParams);
        // Starts hidden until applyRating decides there is a rating or a store to show.
        ratingRowView.setVisibility(View.GONE);
        contentLayout.addView(ratingRowView);

        final int sIdx_dual = (int)dp(12, density);
        starViews = new ImageView[STAR_COUNT];
        // Five fixed 12 dp star slots, each after the first inset by 1 dp. applyRating later fills
        // their images and visibility.
        for (int i = 0; i < 5; i++) {
            ImageView s = new ImageView(getContext());
            s.setScaleType(ImageView.ScaleType.FIT_CENTER);
            android.widget.LinearLayout.LayoutParams sp = new android.widget.LinearLayout.LayoutParams(sIdx_dual, sIdx_dual);
            if (i > 0) sp.setMarginStart((int)dp(1, density));
            s.setLayoutParams(sp);
            ratingRowView.addView(s);
            starViews[i] = s;
        }
        ratingTextView = new TextView(getContext());
        ratingTextView.setTextColor(0xFFB8BCC8);
        ratingTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        ratingTextView.setIncludeFontPadding(false);
        android.widget.LinearLayout.LayoutParams rtP = new android.widget.LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rtP.setMarginStart((int)dp(6, density));
        ratingTextView.setLayoutParams(rtP);
        ratingRowView.addView(ratingTextView);

        bodyView = new TextView(getContext());
        bodyView.setTextColor(0xFFB8BCC8);
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        bodyView.setMaxLines(2);
        bodyView.setEllipsize(TextUtils.TruncateAt.END);
        bodyView.setIncludeFontPadding(false);
        bodyView.setGravity(Gravity.CENTER);
        bodyView.setLineSpacing(dp(2, density), 1f);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bodyParams.topMargin = (int)dp(8, density);
        bodyView.setLayoutParams(bodyParams);
        contentLayout.addView(bodyView);

        // Weight 1 with zero height absorbs the leftover space, which pushes both buttons to the
        // bottom of the content area.
        View spacer = new View(getContext());
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1f);
        spacer.setLayoutParams(spacerParams);
        contentLayout.addView(spacer);

        // ── Primary CTA "▶ Watch Ad" — gold pill with glow ──────────────────
        final int wCtaH = (int)dp(52, density);
        // This margin surrounds the primary button inside its container, leaving room for the glow
        // on every side.
        final int wCtaMargin = (int)dp(8, density);
        final int wCtaCorner = wCtaH / 2;
        FrameLayout watchCtaContainer = new FrameLayout(getContext());
        watchCtaContainer.setClipChildren(false);
        watchCtaContainer.setClipToPadding(false);
        // The container is the button height plus a margin above and below. Its negative side
        // margins widen it past the content padding. The button's own equal margins then bring it
        // back to the padded width while the glow fills the wider box.
        LinearLayout.LayoutParams wCtaParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, wCtaH + wCtaMargin * 2);
        wCtaParams.leftMargin = wCtaParams.rightMargin = -wCtaMargin;
        watchCtaContainer.setLayoutParams(wCtaParams);
        contentLayout.addView(watchCtaContainer);

        View wGlow = new View(getContext());
        // The glow's radius is half the container's height, so it is a pill concentric with the
        // button.
        wGlow.setBackground(new GlowPillDrawable(
                0xFFD9A441, density, (wCtaH + wCtaMargin * 2) / 2f));
        watchCtaContainer.addView(wGlow, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // A defStyleAttr of 0 skips the theme's default button style, so only the background,
        // padding and text settings here apply.
        primaryCtaView = new Button(getContext(), null, 0);
        primaryCtaView.setTextColor(0xFF1C1F26);
        primaryCtaView.setAllCaps(false);
        primaryCtaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        try {
            primaryCtaView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        } catch (Throwable t) {}
        primaryCtaView.setIncludeFontPadding(false);
        primaryCtaView.setGravity(Gravity.CENTER);
        // Clearing the animator means pressing the button does not animate away the 6 dp elevation
        // set below.
        primaryCtaView.setStateListAnimator(null);
        // The ripple draws over the gold pill. The outline clip below keeps the ripple inside the
        // rounded shape.
        android.graphics.drawable.RippleDrawable dWPrim = new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x33000000),
                new RefinedRewardView.GoldPillDrawable(density, wCtaH / 2f),
                null);
        primaryCtaView.setBackground(dWPrim);
        FrameLayout.LayoutParams primParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, wCtaH, Gravity.CENTER);
        primParams.setMargins(wCtaMargin, wCtaMargin, wCtaMargin, wCtaMargin);
        primaryCtaView.setLayoutParams(primParams);
        primaryCtaView.setPadding((int)dp(24, density), 0, (int)dp(24, density), 0);
        primaryCtaView.setElevation(density * 6f);
        primaryCtaView.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0,0,v.getWidth(),v.getHeight(), wCtaCorner);
            }
        });
        primaryCtaView.setClipToOutline(true);
        // Reads callback at tap time, so a callback assigned after the build is still used; a null
        // callback makes the tap do nothing.
        primaryCtaView.setOnClickListener(vz -> {
            if (callback != null) callback.onCtaClicked();
        });
        watchCtaContainer.addView(primaryCtaView);
        // Registered after the button and the glow are both in the container, because it receives
        // both views.
        installCtaAttention(primaryCtaView, wGlow);

        // ── Secondary CTA "Download" — outline / ghost pill ─────────────────
        secondaryCtaView = new Button(getContext(), null, 0);
        secondaryCtaView.setTextColor(0xFFF2EFE8);
        secondaryCtaView.setAllCaps(false);
        secondaryCtaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        try {
            secondaryCtaView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        } catch (Throwable t) {}
        secondaryCtaView.setIncludeFontPadding(false);
        secondaryCtaView.setGravity(Gravity.CENTER);
        secondaryCtaView.setStateListAnimator(null);
        final int dualH = (int)dp(44, density);
        // The ghost style has a transparent fill and only a thin translucent white stroke. The
        // ripple is light so it shows on the dark panel.
        GradientDrawable dGhost = new GradientDrawable();
        dGhost.setColor(android.graphics.Color.TRANSPARENT);
        dGhost.setCornerRadius(dualH / 2f);
        dGhost.setStroke(Math.max(1,(int)(1*density+0.5f)), 0x55FFFFFF);
        android.graphics.drawable.RippleDrawable dRipG = new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x22FFFFFF),
                dGhost, null);
        secondaryCtaView.setBackground(dRipG);
        LinearLayout.LayoutParams secParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dualH);
        secParams.topMargin = (int)dp(10, density);
        secondaryCtaView.setLayoutParams(secParams);
        secondaryCtaView.setPadding((int)dp(18, density), 0, (int)dp(18, density), 0);
        final int dCornerIdx2 = dualH / 2;
        secondaryCtaView.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0,0,v.getWidth(),v.getHeight(), dCornerIdx2);
            }
        });
        secondaryCtaView.setClipToOutline(true);
        // The listener takes precedence. The primary callback runs only when no DualCtaListener is
        // set.
        secondaryCtaView.setOnClickListener(vz -> {
            if (dualCtaListener != null) dualCtaListener.onSecondaryCtaClicked();
            else if (callback != null) callback.onCtaClicked();
        });
        contentLayout.addView(secondaryCtaView);

        // Hands the media, headline, icon, primary button and body views to the base class. The
        // secondary button, the reward pill and the rating row are not passed.
        setMediaView(mediaView);
        setHeadlineView(appNameView);
        setIconView(iconView);
        setCallToActionView(primaryCtaView);
        setBodyView(bodyView);

        // Sets the initial reward wording now that both target views exist.
        applyRewardTexts();
    }

    /**
     * Fills the views from one ad, replacing every text, visibility and image set by an earlier
     * bind so the view can be rebound. setNativeAd is called last, after all content is in place.
     */
    @Override public void bind(@NonNull NativeAd nativeAd) {
        String headline = nativeAd.getHeadline();
        appNameView.setText(headline != null ? headline : "");

        Double rating = nativeAd.getStarRating();
        String store = nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        // A store name alone also counts, so an ad with no rating but a store still shows the row
        // with just the store text.
        boolean hasRating = (rating != null && rating > 0) || !TextUtils.isEmpty(store);

        // The rating row and the advertiser line exclude each other. Rating or store wins, then
        // the advertiser, and otherwise both are hidden.
        if (hasRating) {
            applyRating(rating, store);
            advertiserSubtitleView.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(advertiser)) {
            ratingRowView.setVisibility(View.GONE);
            advertiserSubtitleView.setText("by " + advertiser);
            advertiserSubtitleView.setVisibility(View.VISIBLE);
        } else {
            ratingRowView.setVisibility(View.GONE);
            advertiserSubtitleView.setVisibility(View.GONE);
        }

        String body = nativeAd.getBody();
        bodyView.setText(body != null ? body : "");
        // An empty or missing body collapses the view with GONE instead of leaving a blank gap.
        bodyView.setVisibility(TextUtils.isEmpty(body) ? View.GONE : View.VISIBLE);

        CharSequence cta = nativeAd.getCallToAction();
        secondaryCtaView.setText(TextUtils.isEmpty(cta) ? "Download" : cta.toString());

        // Calls getIcon twice. Both the icon and its drawable must be present.
        if (nativeAd.getIcon() != null && nativeAd.getIcon().getDrawable() != null) {
            iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setImageDrawable(null);
            // INVISIBLE keeps the 56 dp icon box in the layout, so the headline does not move up.
            // The rounded background stays visible.
            iconView.setVisibility(View.INVISIBLE);
        }

        // Reapplied on every bind, so the reward labels stay current after each ad.
        applyRewardTexts();
        setNativeAd(nativeAd);
    }

    /**
     * Shows the stars only for a positive rating. The text is the rating and/or the store, joined
     * by " · " when both exist.
     */
    private void applyRating(@Nullable Double rating, @Nullable String store) {
        boolean hasRating = rating != null && rating > 0;
        boolean hasStore = !TextUtils.isEmpty(store);
        if (!hasRating && !hasStore) {
            ratingRowView.setVisibility(View.GONE);
            return;
        }
        ratingRowView.setVisibility(View.VISIBLE);
        if (hasRating) {
            // Rounds to whole stars and clamps to 0..5. Example: 4.3 gives 4 filled stars, 7 gives
            // 5, and 0.4 gives 0 filled but still shows five empty stars.
            long filled = Math.max(0, Math.min(5, Math.round(rating)));
            // Loads both drawables once and reuses them for all five slots.
            Drawable full  = ContextCompat.getDrawable(getContext(), R.drawable.refined_banner_star_filled);
            Drawable empty = ContextCompat.getDrawable(getContext(), R.drawable.refined_banner_star_empty);
            for (int i = 0; i < 5; i++) {
                starViews[i].setVisibility(View.VISIBLE);
                starViews[i].setImageDrawable(i < filled ? full : empty);
            }
        } else {
            // Store-only case. The stars are hidden and the row shows just the store text.
            for (int i = 0; i < 5; i++) starViews[i].setVisibility(View.GONE);
        }
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (hasRating) {
            int s = sb.length();
            // Values within 0.05 of a whole number print as an integer, others with one decimal in
            // US format. Example: 4.96 prints "5" and 4.3 prints "4.3".
            sb.append(Math.abs(rating - Math.round(rating)) < 0.05
                    ? String.valueOf((int)Math.round(rating))
                    : String.format(java.util.Locale.US, "%.1f", rating));
            // The number is drawn in the brighter headline color. The store text uses the dimmer
            // body color.
            sb.setSpan(new ForegroundColorSpan(0xFFF2EFE8), s, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (hasStore) {
            // The separator is added only when a rating precedes the store, so a store-only row
            // has no leading dot.
            if (sb.length() > 0) sb.append(" · ");
            int s = sb.length();
            sb.append(store);
            sb.setSpan(new ForegroundColorSpan(0xFFB8BCC8), s, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ratingTextView.setText(sb);
    }
}
