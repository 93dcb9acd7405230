/*
 * Outcome of applying a config, each with a fixed wire name.
 */
package io.cloudx.sdk.internal.config

internal sealed class ApplyResult(val wireName: String) {
    data class Applied(val diff: ConfigDiff) : ApplyResult("applied")

    object NoOp : ApplyResult("noop")

    data class Rejected(val reason: String) : ApplyResult("rejected")
}
