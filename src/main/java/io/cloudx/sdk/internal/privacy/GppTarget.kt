/*
 * Names the three consent sections that decodeGpp can be asked to decode.
 */
package io.cloudx.sdk.internal.privacy

internal enum class GppTarget {
    EU_TCF,
    US_CA,
    US_NATIONAL,
}
