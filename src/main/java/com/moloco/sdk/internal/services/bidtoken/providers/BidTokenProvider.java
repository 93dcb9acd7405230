/*
 * Contract for a startable source of signals and a token that can report being disabled.
 */
package com.moloco.sdk.internal.services.bidtoken.providers;

public interface BidTokenProvider {
    Object getSignals();

    boolean isEnabled();

    String getToken();

    void start();
}
