/*
 * Gathers the renderer's metric name strings as compile-time constants, grouped by area: render
 * and load outcomes, bridge and navigation denials, MRAID and OMID failures, fullscreen lifecycle
 * events, native and VAST parsing, timing and video progress, and crash and watchdog signals.
 * Because each is a const val, its string is inlined into callers, so editing a value changes the
 * name that compiled callers report. Constant names and string values follow no single pattern, so
 * match reported data by the string rather than by the constant name.
 */
package io.cloudx.sdk.internal.renderer

/**
 * Canonical metric names emitted by the Android renderer (banner, MREC, fullscreen)
 * during the bid-render lifecycle.
 */
internal object RendererMetricName {
    /**
     * Render and load outcomes come in success/failed pairs, and their values use the renderer_
     * prefix without method_.
     */
    const val RENDER_SUCCESS = "renderer_render_success"
    const val RENDER_FAILED = "renderer_render_failed"
    const val LOAD_SUCCESS = "renderer_load_success"
    const val LOAD_FAILED = "renderer_load_failed"
    /**
     * Values from here through MRAID_OPEN_DENIED mix two prefixes: method_renderer_ for bridge,
     * navigation, unmute, OMID impression and MRAID close, custom-close, unload and open, and
     * plain renderer_ for MRAID expand and resize.
     */
    const val BRIDGE_REJECTED = "method_renderer_bridge_rejected"
    const val NAVIGATION_DENIED = "method_renderer_navigation_denied"
    const val INLINE_VIDEO_UNMUTE_DENIED = "method_renderer_inline_video_unmute_denied"
    const val OMID_IMPRESSION_FIRE_FAILURE = "method_renderer_omid_impression_fire_failure"
    const val MRAID_EXPAND_ERROR = "renderer_mraid_expand_error"
    const val MRAID_RESIZE_ERROR = "renderer_mraid_resize_error"
    const val MRAID_CLOSE_REJECTED = "method_renderer_mraid_close_rejected"
    const val MRAID_CUSTOM_CLOSE_IGNORED = "method_renderer_mraid_custom_close_ignored"
    const val MRAID_UNLOAD_REJECTED = "method_renderer_mraid_unload_rejected"
    const val MRAID_OPEN_DENIED = "method_renderer_mraid_open_denied"
    // iOS-aligned OMID family.
    const val OMID_PARTNER_MISSING = "method_renderer_omid_partner_missing"
    const val OMID_CONTEXT_FAILED = "method_renderer_omid_context_failed"
    const val OMID_ACTIVATION_FAILED = "method_renderer_omid_activation_failed"
    const val OMID_CONFIGURATION_FAILED = "method_renderer_omid_configuration_failed"
    const val OMID_ADEVENTS_FAILED = "method_renderer_omid_ad_events_failed"
    const val OMID_SESSION_FAILED = "method_renderer_omid_session_failed"
    const val OMID_MEDIA_EVENTS_FAILED = "method_renderer_omid_media_events_failed"
    const val OMID_JS_INJECTION_FAILED = "method_renderer_omid_js_injection_failed"
    /**
     * Unlike its neighbours in the OMID group, this value has no method_ prefix.
     */
    const val OMID_VIDEO_NO_VERIFICATION = "renderer_omid_video_no_verification"
    /**
     * Fullscreen values carry neither a renderer_ nor a method_ prefix, and the leak and
     * present-failure names exist once for interstitial and once for rewarded.
     */
    const val FULLSCREEN_INTERSTITIAL_LEAK = "fullscreen_interstitial_leak"
    const val FULLSCREEN_INTERSTITIAL_PRESENT_FAILED = "fullscreen_interstitial_present_failed"
    const val FULLSCREEN_REWARDED_LEAK = "fullscreen_rewarded_leak"
    const val FULLSCREEN_REWARDED_PRESENT_FAILED = "fullscreen_rewarded_present_failed"
    const val FULLSCREEN_REWARD_EARNED = "fullscreen_reward_earned"
    const val FULLSCREEN_REWARD_FORFEIT = "fullscreen_reward_forfeit"

    const val RENDERER_END_CARD_SHOWN = "renderer_end_card_shown"
    const val RENDERER_COMPANION_FALLBACK = "renderer_companion_fallback"
    const val RENDERER_FULLSCREEN_CRASH_CLOSE = "renderer_fullscreen_crash_close"
    /**
     * The constant name starts with RENDERER_, but the value starts with method_renderer_.
     */
    const val RENDERER_BANNER_LEAK = "method_renderer_banner_leak"

    const val RENDERER_FULLSCREEN_ANDROID_SINGLETASK_TEARDOWN =
        "renderer_fullscreen_android_singletask_teardown"

    // Renderer hardening metrics
    const val NATIVE_PARSE_ERROR = "renderer_native_parse_error"
    const val NATIVE_IMAGE_REJECTED = "renderer_native_image_rejected"
    const val VAST_PARSE_ERROR = "renderer_vast_parse_error"
    /**
     * The value says media_missing, not media_file_missing, so it differs from the constant name.
     */
    const val VAST_MEDIA_FILE_MISSING = "renderer_vast_media_missing"
    const val VAST_ERROR_CODE = "renderer_vast_error_code"
    const val VAST_WRAPPER_RESOLUTION = "renderer_vast_wrapper_resolution"
    const val VIEWABLE_IMPRESSION = "renderer_viewable_impression"

    // Renderer observability metrics.
    const val WEBVIEW_CREATE_MS = "renderer_webview_create_ms"
    /**
     * Names ending in _ms are durations; WEBVIEW_CREATE_MS above is filled by trackWebViewCreate
     * with a non-negative uptime difference.
     */
    const val HTML_LOAD_MS = "renderer_html_load_ms"
    const val HTML_PAINT_MS = "renderer_html_paint_ms"
    const val CREATIVE_SIZE_BYTES = "renderer_creative_size_bytes"
    /**
     * The constant name has no MS suffix, but the value ends in _ms like the other duration names
     * in this group.
     */
    const val VIDEO_TTFF = "renderer_video_ttff_ms"
    const val VIDEO_START = "renderer_video_start"
    const val VIDEO_FIRST_QUARTILE = "renderer_video_first_quartile"
    const val VIDEO_MIDPOINT = "renderer_video_midpoint"
    const val VIDEO_THIRD_QUARTILE = "renderer_video_third_quartile"
    const val VIDEO_COMPLETE = "renderer_video_complete"
    const val VIDEO_ERROR = "renderer_video_error"
    const val VIDEO_SKIP = "renderer_video_skip"
    const val MEDIA_LOAD_FAILURE = "renderer_media_load_failure"
    const val NO_COMPATIBLE_MEDIA = "renderer_no_compatible_media"
    const val SUBRESOURCE_FAILURE = "renderer_subresource_failure"
    const val CLICK_BLOCKED = "renderer_click_blocked"
    const val CLICK_DESTINATION = "renderer_click_destination"
    const val CLICK_LATENCY_MS = "renderer_click_latency_ms"
    const val CLOSE_BEFORE_VIEWABLE = "renderer_close_before_viewable"
    const val TIME_TO_CLOSE_ENABLED_MS = "renderer_time_to_close_enabled_ms"
    const val TIME_TO_SKIP_ENABLED_MS = "renderer_time_to_skip_enabled_ms"
    const val VAST_UNFIRED_EVENT = "renderer_vast_unfired_event"
    const val VAST_TRACKER_DROPPED = "renderer_vast_tracker_dropped"
    const val VAST_WRAPPER_DEPTH = "renderer_vast_wrapper_depth"

    // WebView renderer-process-gone.
    const val WEBVIEW_CRASH = "renderer_webview_crash"
    /**
     * The watchdog constant names are long, but their values drop the fullscreen and watchdog
     * words, leaving renderer_stuck_ plus the stage.
     */
    const val RENDERER_FULLSCREEN_WATCHDOG_STUCK_LOAD = "renderer_stuck_load"
    const val RENDERER_FULLSCREEN_WATCHDOG_STUCK_READY = "renderer_stuck_ready"
    const val RENDERER_FULLSCREEN_WATCHDOG_STUCK_IMPRESSION = "renderer_stuck_impression"
    const val RENDERER_FULLSCREEN_WATCHDOG_STUCK_CLOSE = "renderer_stuck_close"
}
