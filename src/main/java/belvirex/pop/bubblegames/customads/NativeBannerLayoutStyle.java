package belvirex.pop.bubblegames.customads;

/**
 * Native banner layout modes.
 */
public enum NativeBannerLayoutStyle {
    /**
     * AUTO leaves the choice of layout to the caller.
     */
    AUTO,
    HERO_OVERLAY,
    STRIP_ROW,
    STORE_RICH
}
