/*
 * Suspending delivery of report JSON, plus a retry variant that also takes the stored report's id.
 */
package com.moloco.sdk.internal.error.crash.delivery;

import kotlin.coroutines.Continuation;

public interface CrashDeliveryService {
    Object deliver(String reportJson, Continuation continuation);

    Object retryDelivery(long id, String reportJson, Continuation<? super DeliveryOutcome> continuation);
}
