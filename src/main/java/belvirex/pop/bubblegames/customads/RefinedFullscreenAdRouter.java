package belvirex.pop.bubblegames.customads;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Entry point for showing a refined fullscreen ad.
 *
 * Decides which style (CINEMA_HERO / REWARD_DROP / PRIVATE_BANKING) to
 * render based on the NativeAd's loaded assets and the reward flow it's
 * being shown from, builds a fresh {@link RefinedFullscreenAdView} bound
 * to the ad, and returns it.
 *
 * Rules:
 *  - reward flow (isRewardFlow=true) -> REWARD_DROP, always.
 *  - financial signals (rate numbers, APY/APR, dollar-denominated bonuses,
 *    bank/credit keywords) -> PRIVATE_BANKING.
 *  - fallback -> CINEMA_HERO.
 */
public final class RefinedFullscreenAdRouter {

    /**
     * Static-only holder; it is never instantiated.
     */
    private RefinedFullscreenAdRouter() {
    }

    public enum Style {
        CINEMA_HERO,
        REWARD_DROP,
        PRIVATE_BANKING
    }

    /**
     * Financial theme variant. Default is DARK (Private Banking). To use
     * a different theme, change {@link #preferredFinancialTheme} before
     * any ad is shown:
     *
     *     RefinedFullscreenAdRouter.setPreferredFinancialTheme(
     *         RefinedFullscreenAdRouter.FinancialTheme.LIGHT_TRUST_BANKING);
     */
    public enum FinancialTheme {
        DARK_PRIVATE_BANKING,
        LIGHT_TRUST_BANKING,
        DARK_FINTECH
    }

    /**
     * Process-wide mutable state shared by every later call to createAndBind. It is read at build
     * time, so a change affects only views built afterwards.
     */
    @NonNull
    private static FinancialTheme preferredFinancialTheme =
            FinancialTheme.DARK_PRIVATE_BANKING;

    public static void setPreferredFinancialTheme(@Nullable FinancialTheme theme) {
        // A null theme resets to the default, so the field never holds null and the switch in
        // createFinancialView cannot fail on it.
        preferredFinancialTheme = theme != null
                ? theme
                : FinancialTheme.DARK_PRIVATE_BANKING;
    }

    @NonNull
    public static FinancialTheme getPreferredFinancialTheme() {
        return preferredFinancialTheme;
    }

    /**
     * CINEMA_HERO variant picker. Default is CINEMA_HERO.
     *
     *   - CINEMA_HERO     : {@link RefinedInterstitialView}.
     *   - GLASS_CARD      : {@link RefinedInterstitialGlassView}.
     *   - APP_STORE_SPLIT : {@link RefinedInterstitialSplitView}.
     *
     * Switch globally:
     *
     *     RefinedFullscreenAdRouter.setPreferredInterstitialStyle(
     *         RefinedFullscreenAdRouter.InterstitialStyle.APP_STORE_SPLIT);
     */
    public enum InterstitialStyle {
        CINEMA_HERO,
        GLASS_CARD,
        APP_STORE_SPLIT
    }

    @NonNull
    private static InterstitialStyle preferredInterstitialStyle =
            InterstitialStyle.CINEMA_HERO;

    public static void setPreferredInterstitialStyle(
            @Nullable InterstitialStyle style) {
        // A null style resets to CINEMA_HERO, for the same reason as the financial theme setter.
        preferredInterstitialStyle = style != null
                ? style
                : InterstitialStyle.CINEMA_HERO;
    }

    @NonNull
    public static InterstitialStyle getPreferredInterstitialStyle() {
        return preferredInterstitialStyle;
    }

    /**
     * REWARD_DROP variant picker. Default is REWARD_DROP_STANDARD.
     *
     *   - REWARD_DROP_STANDARD : {@link RefinedRewardView}.
     *   - DUAL_CTA             : {@link RefinedRewardDualCTAView}.
     *   - FOCUSED              : {@link RefinedRewardFocusedView}.
     *
     * Switch globally:
     *
     *     RefinedFullscreenAdRouter.setPreferredRewardStyle(
     *         RefinedFullscreenAdRouter.RewardStyle.DUAL_CTA);
     */
    public enum RewardStyle {
        REWARD_DROP_STANDARD,
        DUAL_CTA,
        FOCUSED
    }

    @NonNull
    private static RewardStyle preferredRewardStyle =
            RewardStyle.REWARD_DROP_STANDARD;

    public static void setPreferredRewardStyle(@Nullable RewardStyle style) {
        // A null style resets to REWARD_DROP_STANDARD, so createRewardView always switches on a
        // non-null value.
        preferredRewardStyle = style != null
                ? style
                : RewardStyle.REWARD_DROP_STANDARD;
    }

    @NonNull
    public static RewardStyle getPreferredRewardStyle() {
        return preferredRewardStyle;
    }

    /**
     * Build a ready-to-use view for the given ad. Style is decided from
     * signals; see {@link #pickStyle(NativeAd, boolean)}.
     */
    public static RefinedFullscreenAdView createAndBind(
            @NonNull Activity activity,
            @NonNull NativeAd nativeAd,
            boolean isRewardFlow,
            int rewardAmount,
            @Nullable String rewardLabel) {
        // The router builds a new view on every call. Nothing is cached or reused between ads.
        Style style = pickStyle(nativeAd, isRewardFlow);
        switch (style) {
            case REWARD_DROP: {
                // Reward amount and label are forwarded only on this branch. The other styles
                // ignore them.
                return createRewardView(
                        activity,
                        nativeAd,
                        rewardAmount,
                        rewardLabel);
            }
            case PRIVATE_BANKING: {
                return createFinancialView(activity, nativeAd);
            }
            case CINEMA_HERO:
            default: {
                return createInterstitialView(activity, nativeAd);
            }
        }
    }

    private static RefinedFullscreenAdView createFinancialView(
            @NonNull Activity activity, @NonNull NativeAd nativeAd) {
        // Extract the "hero" rate number (e.g. "4.10%") so every financial
        // variant opens with a big visual anchor instead of a plain title.
        CharSequence heroNumber = extractFinancialHighlight(nativeAd);
        // Both hero values are computed before the theme switch, so every theme gets the same
        // number and label. Either value may be null when the ad has no price, headline, body or
        // advertiser.
        CharSequence heroLabel = extractFinancialSubtitle(nativeAd);

        switch (preferredFinancialTheme) {
            case LIGHT_TRUST_BANKING: {
                RefinedFinancialLightView v =
                        new RefinedFinancialLightView(activity);
                // The highlight is set before bind, in the same order on every branch.
                v.setHighlightNumber(heroNumber, heroLabel);
                v.bind(nativeAd);
                return v;
            }
            case DARK_FINTECH: {
                RefinedFinancialFintechView v =
                        new RefinedFinancialFintechView(activity);
                v.setHeroNumber(heroNumber, heroLabel);
                v.bind(nativeAd);
                return v;
            }
            case DARK_PRIVATE_BANKING:
            default: {
                RefinedFinancialView v = new RefinedFinancialView(activity);
                v.setHighlightNumber(heroNumber, heroLabel);
                v.bind(nativeAd);
                return v;
            }
        }
    }

    /**
     * Interstitial factory: builds the concrete
     * RefinedInterstitial<Variant>View for the preferred style
     * (mirroring {@link #createFinancialView}).
     */
    private static RefinedFullscreenAdView createInterstitialView(
            @NonNull Activity activity, @NonNull NativeAd nativeAd) {
        switch (preferredInterstitialStyle) {
            case GLASS_CARD: {
                RefinedInterstitialGlassView v =
                        new RefinedInterstitialGlassView(activity);
                v.bind(nativeAd);
                return v;
            }
            case APP_STORE_SPLIT: {
                RefinedInterstitialSplitView v =
                        new RefinedInterstitialSplitView(activity);
                v.bind(nativeAd);
                return v;
            }
            case CINEMA_HERO:
            default: {
                RefinedInterstitialView v =
                        new RefinedInterstitialView(activity);
                v.bind(nativeAd);
                return v;
            }
        }
    }

    /** Reward-drop factory. Mirrors {@link #createInterstitialView}. */
    private static RefinedFullscreenAdView createRewardView(
            @NonNull Activity activity,
            @NonNull NativeAd nativeAd,
            int rewardAmount,
            @Nullable String rewardLabel) {
        switch (preferredRewardStyle) {
            case DUAL_CTA: {
                RefinedRewardDualCTAView v =
                        new RefinedRewardDualCTAView(activity);
                // A zero or negative amount skips setReward entirely, so the view keeps whatever
                // reward state it starts with.
                if (rewardAmount > 0) {
                    v.setReward(rewardAmount, rewardLabel);
                }
                // bind runs after setReward on every branch. Reorder them together if the order
                // ever matters.
                v.bind(nativeAd);
                return v;
            }
            case FOCUSED: {
                RefinedRewardFocusedView v =
                        new RefinedRewardFocusedView(activity);
                if (rewardAmount > 0) {
                    v.setReward(rewardAmount, rewardLabel);
                }
                v.bind(nativeAd);
                return v;
            }
            case REWARD_DROP_STANDARD:
            default: {
                RefinedRewardView v = new RefinedRewardView(activity);
                if (rewardAmount > 0) {
                    v.setReward(rewardAmount, rewardLabel);
                }
                v.bind(nativeAd);
                return v;
            }
        }
    }

    /**
     * Pick the style. Extracted so callers can get the style without
     * building a view.
     */
    public static Style pickStyle(@NonNull NativeAd nativeAd, boolean isRewardFlow) {
        // The reward flow is checked first and wins even when the ad scores as financial.
        if (isRewardFlow) {
            return Style.REWARD_DROP;
        }
        if (looksFinancial(nativeAd)) {
            return Style.PRIVATE_BANKING;
        }
        return Style.CINEMA_HERO;
    }

    // ---- Private heuristics ----------------------------------------------------

    // "4.10%", "3.75 %", or the word APY/APR on its own.
    private static final Pattern FIN_NUMBER =
            Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*%|\\b(apy|apr)\\b",
                    Pattern.CASE_INSENSITIVE);

    /**
     * Matches a dollar sign, digits with optional thousands commas and decimals, then an optional
     * k/m suffix. Examples: "$100", "$1,500.00", "$2k". A bare "100 dollars" does not match.
     */
    private static final Pattern FIN_DOLLAR_BONUS =
            Pattern.compile("\\$\\s*\\d[\\d,]*(?:\\.\\d+)?\\s*(k|m)?\\b",
                    Pattern.CASE_INSENSITIVE);

    /**
     * Phrases are matched against the lowercased call-to-action only. Each hit is worth 3 points,
     * enough on its own to cross the threshold when no app-store penalty applies.
     */
    private static final Pattern FIN_CTA =
            Pattern.compile(
                    "\\b(open\\s+(?:an?\\s+)?(?:account|card)|"
                            + "apply\\s+(?:now|today)|"
                            + "get\\s+approved|"
                            + "claim\\s+bonus|"
                            + "enroll\\s+now|"
                            + "start\\s+(?:saving|investing|trading))\\b",
                    Pattern.CASE_INSENSITIVE);

    /**
     * Matched with String.contains, so any substring counts. For example, "citi" also matches
     * longer names that contain it. At most one advertiser hit is scored.
     */
    private static final String[] FIN_ADVERTISER_KEYWORDS = {
            "bank", "chase", "wells fargo", "capital one", "citi", "ally",
            "discover card", "credit", "mortgage", "lending", "invest",
            "financial", "wealth", "trading", "american express", "amex",
            "mastercard", "visa", "robinhood", "sofi", "marcus", "fidelity",
            "vanguard", "schwab", "synchrony", "barclays", "hsbc"
    };

    /**
     * Matched as substrings of the headline or body. At most one hit is scored, no matter how many
     * keywords appear.
     */
    private static final String[] FIN_HEADLINE_KEYWORDS = {
            "apy", "apr", "interest", "cashback", "cash back", "savings",
            "checking", "credit card", "mortgage", "brokerage", "wealth",
            "trading", "loan", "refinance", "fdic", "sipc",
            "pre-approved", "low rate", "no fee", "zero fee",
            "balance transfer", "bonus offer"
    };

    /** Score >= 3 -> financial. */
    public static boolean looksFinancial(@NonNull NativeAd nativeAd) {
        // Text is lowercased with Locale.US so the lowercase keywords match regardless of the
        // device locale. Null assets become "", which never match.
        String priceText = safeLower(nativeAd.getPrice());
        String headline = safeLower(nativeAd.getHeadline());
        String body = safeLower(nativeAd.getBody());
        String advertiser = safeLower(nativeAd.getAdvertiser());
        String cta = safeLower(nativeAd.getCallToAction());

        // Worked example: price "4.10%" gives +3, so the score is 3 and the ad is financial. Add a
        // store name and the -2 penalty leaves 1, so it is not. Headline "Earn 4% APY" gives +2,
        // plus +1 for the "apy" keyword, for a score of 3.
        int score = 0;

        // Strongest signal: a rate in the price column.
        if (FIN_NUMBER.matcher(priceText).find()) {
            score += 3;
        } else if (FIN_NUMBER.matcher(headline).find()) {
            score += 2;
        }

        // Dollar-denominated bonus ("Get $100 cash bonus", "$50 welcome").
        // Counts less when a store or star rating is present, since those
        // point to an app-install creative.
        String allText = priceText + " " + headline + " " + body;
        if (FIN_DOLLAR_BONUS.matcher(allText).find()) {
            // App-like ads are docked twice: the bonus is worth only 1 here, and the -2 penalty
            // below still applies.
            boolean clearlyAppLike = !TextUtils.isEmpty(nativeAd.getStore())
                    || nativeAd.getStarRating() != null;
            score += clearlyAppLike ? 1 : 2;
        }

        if (FIN_CTA.matcher(cta).find()) {
            score += 3;
        }

        for (String kw : FIN_ADVERTISER_KEYWORDS) {
            if (advertiser.contains(kw)) {
                score += 2;
                // Stops after the first hit, so this loop adds at most 2.
                break;
            }
        }

        for (String kw : FIN_HEADLINE_KEYWORDS) {
            if (headline.contains(kw) || body.contains(kw)) {
                score += 1;
                // Stops after the first hit, so this loop adds at most 1.
                break;
            }
        }

        // App-install creatives (store or stars present) get a penalty.
        if (!TextUtils.isEmpty(nativeAd.getStore())
                || nativeAd.getStarRating() != null) {
            score -= 2;
        }

        // The score can go negative. Only the threshold of 3 matters.
        return score >= 3;
    }

    /**
     * Keeps the original case, unlike safeLower, because this text is displayed rather than
     * matched.
     */
    private static String safe(@Nullable CharSequence s) {
        return s == null ? "" : s.toString();
    }

    private static String safeLower(@Nullable CharSequence s) {
        return s == null ? "" : s.toString().toLowerCase(Locale.US);
    }

    /**
     * Take the matched number phrase and extend it by up to 12 following
     * whitespace, letter or '.' characters, then trim it
     * (e.g. "3.75%" -> "3.75% APY").
     */
    private static String extendNumberPhrase(@NonNull String h, int start, int end) {
        // Clamps end to the string length, so the loop and substring stay in range.
        int limit = Math.min(h.length(), end);
        int extended = limit;
        int extraChars = 0;
        // At most 12 extra characters. Whitespace, letters and '.' are taken; anything else, such
        // as ',' or a digit, stops the scan. Example: "3.75% APY, FDIC" stops at the comma and
        // yields "3.75% APY".
        while (extended < h.length() && extraChars < 12) {
            char c = h.charAt(extended);
            if (Character.isWhitespace(c) || Character.isLetter(c)
                    || c == '.') {
                extended++;
                extraChars++;
            } else {
                break;
            }
        }
        // The trim drops trailing whitespace picked up by the extension.
        return h.substring(start, extended).trim();
    }

    /**
     * Extract the "hero" rate number to display on the financial card.
     * Falls back gracefully so the card still reads if the creative
     * doesn't include a % or dollar phrase.
     *
     * Priority:
     *   1. `nativeAd.getPrice()` when it holds a rate or dollar figure.
     *   2. First %-style phrase inside the headline ("Up to 3.75% APY for
     *      online savings").
     *   3. First dollar-style bonus inside the headline ("$100 Cash Bonus").
     *   4. Price column fallback.
     *   5. Headline fallback.
     *   6. null.
     */
    @Nullable
    public static CharSequence extractFinancialHighlight(
            @NonNull NativeAd nativeAd) {
        String priceRaw = safe(nativeAd.getPrice());
        String headlineRaw = safe(nativeAd.getHeadline());

        // A matching price is returned whole, not narrowed to the matched phrase.
        if (!priceRaw.isEmpty()
                && (FIN_NUMBER.matcher(priceRaw).find()
                || FIN_DOLLAR_BONUS.matcher(priceRaw).find())) {
            return priceRaw;
        }

        if (!headlineRaw.isEmpty()) {
            Matcher m = FIN_NUMBER.matcher(headlineRaw);
            if (m.find()) {
                // FIN_NUMBER can also match a bare "apy"/"apr", in which case the phrase starts at
                // that word.
                return extendNumberPhrase(headlineRaw, m.start(), m.end());
            }
            Matcher d = FIN_DOLLAR_BONUS.matcher(headlineRaw);
            if (d.find()) {
                return extendNumberPhrase(headlineRaw, d.start(), d.end());
            }
        }

        // Non-matching price or headline text is still returned as-is, so the hero slot is null
        // only when both are empty.
        if (!priceRaw.isEmpty()) return priceRaw;
        if (!headlineRaw.isEmpty()) return headlineRaw;
        return null;
    }

    /**
     * Extract a short supporting label to sit beneath the hero number.
     * Prefers the body, falls back to the advertiser name, then to null.
     */
    @Nullable
    public static CharSequence extractFinancialSubtitle(
            @NonNull NativeAd nativeAd) {
        String body = safe(nativeAd.getBody());
        // The body is returned untrimmed and at full length. Any shortening is left to the view.
        if (!body.isEmpty()) return body;
        String advertiser = safe(nativeAd.getAdvertiser());
        if (!advertiser.isEmpty()) {
            // With an empty body, the advertiser is shown as "from <advertiser>".
            return "from " + advertiser;
        }
        return null;
    }
}
