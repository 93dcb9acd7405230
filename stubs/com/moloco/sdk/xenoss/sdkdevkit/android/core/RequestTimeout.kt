// Stand-in for the Moloco SDK's per-request timeout helper over ktor's HttpTimeout.
package com.moloco.sdk.xenoss.sdkdevkit.android.core

import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder

fun HttpRequestBuilder.requestTimeout(timeoutMs: Long) {
    timeout { requestTimeoutMillis = timeoutMs }
}
