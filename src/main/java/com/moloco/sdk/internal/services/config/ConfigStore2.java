/*
 * Contract for applying a config snapshot, then reading typed values or string entries by key.
 */
package com.moloco.sdk.internal.services.config;

import com.moloco.sdk.ConfigSnapshot2;

public interface ConfigStore2 {
    void applyConfig(ConfigSnapshot2 snapshot);

    Object getValue(Class<?> type, Object defaultValue);

    String getString(String key);

    boolean hasKey(String key);
}
