/*
 * Log levels ranked by priority, with VERBOSE lowest and NONE highest.
 */
package io.cloudx.sdk

enum class CloudXLogLevel(val priority: Int) {
    VERBOSE(0),
    DEBUG(1),
    INFO(2),
    WARN(3),
    ERROR(4),
    NONE(5)
}
