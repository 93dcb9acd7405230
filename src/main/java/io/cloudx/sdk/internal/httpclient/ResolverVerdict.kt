/*
 * Lists possible verdicts on a resolver: healthy, unknown, or four suspect kinds.
 */
package io.cloudx.sdk.internal.httpclient

internal enum class ResolverVerdict {
    HEALTHY,
    SUSPECT_DISJOINT,
    SUSPECT_SLOW,
    SUSPECT_FAILED,
    UNKNOWN,
    SUSPECT_SINKHOLE,
}
