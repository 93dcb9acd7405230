package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sets the `User-Agent` header on every request via the injected [UserAgentProvider]. The
 * provider is queried for each request, so the current value is always used rather than a
 * constructor argument.
 */
internal class UserAgentInterceptor(
    private val provider: UserAgentProvider
) : Interceptor {
    /**
     * header() replaces any User-Agent already set on the request, including OkHttp's default,
     * instead of adding a second one.
     */
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request().newBuilder()
                .header("User-Agent", provider.userAgentOrFallback())
                .build()
        )
}
