/*
 * Contract for turning a config snapshot into an object of a declared type.
 */
package com.moloco.sdk.internal.services.config.handlers;

import com.moloco.sdk.ConfigSnapshot2;

public interface ConfigHandler {
    Class<?> getConfigType();

    Object handleConfig(ConfigSnapshot2 snapshot);
}
