/*
 * Declares two named token timing choices, ON_INIT_START and AFTER_INIT.
 */
package io.cloudx.sdk.internal.config

enum class TokenStrategy {
    ON_INIT_START,
    AFTER_INIT
}
