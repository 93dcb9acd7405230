/*
 * Hands out a single shared AsyncBidTokenSource that is built lazily. The first call to
 * getProvider or getCachedProvider runs createTokenBuilder through providerLazy, and every later
 * call returns that same instance.
 */
package com.moloco.sdk.internal.ortb;

import com.moloco.sdk.internal.BidSessionFactory;

import kotlin.jvm.functions.Function0;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class OrtbTokenProviders {

    /**
     * LazyKt.lazy uses synchronized initialization by default, so concurrent first reads still
     * build only one TokenBuilder.
     */
    public static final Lazy providerLazy = LazyKt.lazy(new Function0() {
        @Override
        public final Object invoke() {
            return OrtbTokenProviders.createTokenBuilder();
        }
    });

    public static final AsyncBidTokenSource getProvider() {
        return getCachedProvider();
    }

    /**
     * Builds a new TokenBuilder around a fresh bid session on every direct call. Only the lazy
     * path caches its result.
     */
    public static final TokenBuilder createTokenBuilder() {
        return new TokenBuilder(BidSessionFactory.create());
    }

    public static final AsyncBidTokenSource getCachedProvider() {
        return (AsyncBidTokenSource) providerLazy.getValue();
    }
}
