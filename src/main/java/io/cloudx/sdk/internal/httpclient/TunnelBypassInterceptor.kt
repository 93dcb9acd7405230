package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the `bypass-tunnel-reminder` header to requests whose host is localtunnel-managed.
 *
 * Only the exact apex domains and their subdomains are matched
 * (`loca.lt`, `localtunnel.me`) using a suffix check rather than `contains`,
 * so a lookalike like `preloca.lt` or `myloca.lt.attacker.com` is not matched.
 */
internal class TunnelBypassInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val host = request.url.host.lowercase()
        // The host is lowercased first because hostname matching is case-insensitive. The leading
        // dot in the suffix is what rejects names that merely end in the same letters.
        val isTunnelHost = host.endsWith(".loca.lt")
                || host == "loca.lt"
                || host.endsWith(".localtunnel.me")
                || host == "localtunnel.me"
        // Non-matching requests pass through unchanged, with no builder allocation.
        val forwarded = if (isTunnelHost) {
            request.newBuilder()
                .header("bypass-tunnel-reminder", "1")
                .build()
        } else {
            request
        }
        return chain.proceed(forwarded)
    }
}
