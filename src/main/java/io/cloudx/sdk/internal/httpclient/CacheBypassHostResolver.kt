package io.cloudx.sdk.internal.httpclient

import android.net.DnsResolver
import android.os.CancellationSignal
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * [HostResolver] that resolves through [DnsResolver] with cache lookup and cache store disabled,
 * so every call goes to the network instead of returning the device's cached answer.
 */
internal class CacheBypassHostResolver(
    private val timeoutMs: Long = 5_000L,
) : HostResolver {

    override fun resolve(hostname: String): List<InetAddress> {
        // The latch releases on either onAnswer or onError, whichever the query delivers.
        val latch = CountDownLatch(1)
        val answer = AtomicReference<List<InetAddress>?>()
        val emptyAnswerRcode = AtomicReference<Int?>()
        val failure = AtomicReference<Throwable?>()
        val cancellationSignal = CancellationSignal()

        // Neither read nor populate the system DNS cache. The executor runs the callback inline.
        DnsResolver.getInstance().query(
            /* network = */ null,
            hostname,
            DnsResolver.FLAG_NO_CACHE_LOOKUP or DnsResolver.FLAG_NO_CACHE_STORE,
            { runnable: Runnable -> runnable.run() },
            cancellationSignal,
            object : DnsResolver.Callback<List<InetAddress>> {
                // An empty address list is stored as an answer too; it is rejected after the wait
                // together with the case where no answer arrived.
                override fun onAnswer(addresses: List<InetAddress>, rcode: Int) {
                    answer.set(addresses)
                    // Keep the rcode of an empty answer for the failure message.
                    if (addresses.isEmpty()) {
                        emptyAnswerRcode.set(rcode)
                    }
                    latch.countDown()
                }

                override fun onError(error: DnsResolver.DnsException) {
                    failure.set(error)
                    latch.countDown()
                }
            },
        )

        // Bound the wait so a callback that never arrives cannot block the calling thread.
        val completed = try {
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // The interrupt flag is restored before cancelling so callers further up can still see
            // it.
            Thread.currentThread().interrupt()
            cancellationSignal.cancel()
            throw DnsUnavailableException("Cache-bypass DNS interrupted for $hostname").apply {
                initCause(e)
            }
        }

        if (!completed) {
            // Cancelling stops a late callback from doing more work; its writes go to references
            // that are no longer read.
            cancellationSignal.cancel()
            throw DnsTimeoutException("Cache-bypass DNS timed out after ${timeoutMs}ms for $hostname")
        }

        // Only a non-empty answer succeeds; an empty one falls through and is reported as a
        // failure.
        val addresses = answer.get()?.takeIf { it.isNotEmpty() }
        if (addresses != null) {
            return addresses
        }

        // Describe the outcome: the reported error, or an empty answer with its rcode if known.
        val detail = failure.get()?.let { ": $it" }
            ?: emptyAnswerRcode.get()?.let { " (empty answer, rcode=$it)" }
            ?: " (empty answer)"

        // The error from onError comes first in the message; the rcode shows only when there was
        // no error and the answer was empty.
        throw cacheBypassFailure(
            failure = failure.get(),
            lastEmptyAnswerRcode = emptyAnswerRcode.get(),
            notFound = "Cache-bypass DNS could not resolve $hostname$detail",
        )
    }
}
