/*
 * Unchecked exception carrying a VAST error code, wrapper error URLs and an optional media reason.
 */
package io.cloudx.sdk.internal.renderer.vast

internal class VastException(
    val vastErrorCode: Int,
    message: String,
    cause: Throwable? = null,
    val wrapperErrorUrls: List<String> = emptyList(),
    val mediaReason: String? = null,
) : RuntimeException(message, cause)
