package io.cloudx.sdk.internal.config

/**
 * Explicit token strategy choices and the [TokenStrategy] each one resolves to.
 */
enum class StrategyResolution(val strategy: TokenStrategy) {
    /**
     * Each explicit choice maps to exactly one strategy.
     */
    EXPLICIT_ON_INIT_START(TokenStrategy.ON_INIT_START),
    EXPLICIT_AFTER_INIT(TokenStrategy.AFTER_INIT)
}
