package io.cloudx.sdk.internal.httpclient

/**
 * A DNS origin to resolve: the [hostname] and whether it is [pinned].
 */
internal data class DnsOrigin(val hostname: String, val pinned: Boolean)
