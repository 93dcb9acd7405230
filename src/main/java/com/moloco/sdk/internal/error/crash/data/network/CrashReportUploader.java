/*
 * Suspending upload of a raw byte body to a given URL.
 */
package com.moloco.sdk.internal.error.crash.data.network;

import kotlin.coroutines.Continuation;

public interface CrashReportUploader {
    Object upload(String url, byte[] body, Continuation continuation);
}
