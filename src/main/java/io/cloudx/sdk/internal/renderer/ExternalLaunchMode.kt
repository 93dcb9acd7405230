package io.cloudx.sdk.internal.renderer

/**
 * Picked by ExternalLinkHandlerImpl.launchModeForUri. GooglePlay applies only to complete inline
 * Play links.
 */
internal enum class ExternalLaunchMode {
    /** Inline Google Play deep link — route to Play Store activity. */
    GooglePlay,

    /** `intent://` URI — parse; honor `browser_fallback_url` when not installed. */
    IntentScheme,

    /** `market:` URIs — started as a plain VIEW activity. */
    Activity,

    /** Every other URI — Chrome Custom Tabs. */
    CustomTabs,
}
