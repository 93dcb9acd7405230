/*
 * Converts a BidSession into a TokenInput by copying its session id, creation time and payload.
 * toTokenInput only delegates to mapBidSession.
 */
package com.moloco.sdk.internal.services.bidtoken.providers;

import com.moloco.sdk.internal.bidsession.BidSession;

public abstract class BidSessionMapper {

    public static final TokenInput toTokenInput(BidSession session) {
        return mapBidSession(session);
    }

    public static final TokenInput mapBidSession(BidSession session) {
        return new TokenInput(session.getSessionId(), session.getCreatedAt(), session.getPayload());
    }
}
