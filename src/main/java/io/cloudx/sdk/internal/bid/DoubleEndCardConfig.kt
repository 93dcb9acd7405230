package io.cloudx.sdk.internal.bid

/**
 * Represents the necessary data for displaying an end card ad, including its visual elements,
 * call to action, and tracking information.
 *
 * @property appIconUrl URL of the app's icon. Nullable if not available.
 * @property appName Name of the app. Nullable if not available.
 * @property ctaText Call-to-action text, such as "Install" or "Learn More". Nullable if not available.
 * @property clickThrough URL to redirect the user when they click the ad. Nullable if not available.
 * @property impLink URL to track impressions. Nullable if not available.
 * @property clickTracking URL to track clicks. Nullable if not available.
 * @property skipEvent URL to track skips. Nullable if not available.
 * @property background Background image or HTML content for the end card. Nullable if not available.
 * @property close Configuration of the close control.
 */
data class DoubleEndCardConfig(
    val appIconUrl: String?, // Nullable: May not be available
    val appName: String?, // Nullable: May not be available
    val ctaText: String?, // Nullable: May not be available
    val clickThrough: String?, // Nullable: May not be available
    val impLink: String? = null, // Nullable: May not be available
    val clickTracking: String? = null, // Nullable: May not be available
    val skipEvent: String? = null, // Nullable: May not be available
    val background: EndCardBackground? = null,
    val close: EndCardCloseConfig = EndCardCloseConfig()
){
    /**
     * Determines if the end card has valid data for rendering.
     *
     * @return True if any of the fields (appName, appIconUrl, ctaText/clickThrough)
     * are available, indicating that the end card can be displayed. False if none are available.
     */
    fun isRenderable(): Boolean {
        // Check if at least one of appName, appIconUrl, or ctaText with clickThrough is not null
        return appName != null || appIconUrl != null || (ctaText != null && clickThrough != null)
    }

}
