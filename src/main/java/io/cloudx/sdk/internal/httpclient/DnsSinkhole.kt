package io.cloudx.sdk.internal.httpclient

import java.net.Inet4Address
import java.net.InetAddress

/**
 * True when [this] is a sinkhole (no real host behind it, must never be dialled): loopback, the
 * unspecified address (`0.0.0.0` / `::`), or any IPv4 address in `0.0.0.0/8`.
 */
internal fun InetAddress.isDnsSinkhole(): Boolean =
    isLoopbackAddress || isAnyLocalAddress || (this is Inet4Address && address.size == 4 && address[0].toInt() == 0)

/** True when [this] is a loopback host (`localhost` / `127.0.0.1` / `::1`). */
internal fun String.isLoopbackHostname(): Boolean =
    equals("localhost", ignoreCase = true) ||
        this == "127.0.0.1" ||
        this == "::1"

/**
 * @return the real answers — everything but sinkhole addresses ([isDnsSinkhole]).
 */
internal fun List<InetAddress>.routableAnswers(): List<InetAddress> =
    filterNot { it.isDnsSinkhole() }

/**
 * The usable subset of [this] raw resolver answer for the requested [hostname]. Loopback hosts keep
 * every answer that is neither unspecified nor in `0.0.0.0/8`. Other hosts get [routableAnswers],
 * or nothing when there are IPv4 answers and every one of them is a sinkhole.
 */
internal fun List<InetAddress>.usableAnswers(hostname: String = ""): List<InetAddress> =
    if (hostname.isLoopbackHostname()) {
        filterNot { it.isAnyLocalAddress || (it is Inet4Address && it.address.size == 4 && it.address[0].toInt() == 0) }
    } else {
        val ipv4 = filterIsInstance<Inet4Address>()
        if (ipv4.isNotEmpty() && ipv4.all { it.isDnsSinkhole() }) emptyList() else routableAnswers()
    }
