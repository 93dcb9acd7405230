/*
 * Queue of report ids: enqueue with a delay, acknowledge by id and event id, and poll
 * suspendingly.
 */
package com.moloco.sdk.internal.error.crash.delivery;

import kotlin.coroutines.Continuation;

public interface CrashReportQueue {
    void acknowledge(long id, String eventId);

    void enqueue(long id, String eventId, long delayMs);

    Object pollNext(Continuation continuation);
}
