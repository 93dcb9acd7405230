/*
 * Declares a suspend-style generator that turns an input string into a token.
 */
package com.moloco.sdk.internal.ortb;

import kotlin.coroutines.Continuation;

public interface AsyncBidTokenSource {
    Object generateToken(String input, Continuation continuation);
}
