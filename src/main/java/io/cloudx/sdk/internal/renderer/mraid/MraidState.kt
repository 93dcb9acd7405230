package io.cloudx.sdk.internal.renderer.mraid

/**
 * MRAID container states with their string values:
 * - LOADING
 * - DEFAULT
 * - HIDDEN
 */
internal enum class MraidState(val value: String) {
    /**
     * value holds the lowercase string form of each state; only these three are defined.
     */
    LOADING("loading"),
    DEFAULT("default"),
    HIDDEN("hidden"),
}
