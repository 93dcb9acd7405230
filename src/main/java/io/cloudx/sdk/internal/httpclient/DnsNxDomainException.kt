package io.cloudx.sdk.internal.httpclient

import java.net.UnknownHostException

/**
 * An [UnknownHostException] for a resolved-but-empty (NXDOMAIN) DNS answer. It gets its own type so
 * callers can branch on it explicitly.
 */
internal class DnsNxDomainException(message: String) : UnknownHostException(message)
