/*
 * Declares how a UserAdInteraction is encoded into a string under a top-level tag. A static helper
 * fills in the default tag when the caller omits it.
 */
package com.moloco.sdk.internal.services.proto;

import com.moloco.sdk.UserAdInteraction;

public interface ProtoEncoder {

    abstract class DefaultImpls {
        /**
         * Bit 2 of mask marks topLevelTag as omitted, so it becomes 10. For example, mask 2 yields
         * tag 10, while mask 0 keeps the caller's tag. A non-null handler always throws.
         */
        public static String encodeUserAdInteractionExt$default(ProtoEncoder protoEncoder, UserAdInteraction userAdInteraction, int topLevelTag, int mask, Object handler) {
            if (handler == null) {
                return protoEncoder.encodeUserAdInteractionExt(userAdInteraction, (mask & 2) != 0 ? 10 : topLevelTag);
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: encodeUserAdInteractionExt");
        }
    }

    String encodeUserAdInteractionExt(UserAdInteraction input, int topLevelTag);
}
