package io.cloudx.sdk.internal.state

import java.util.concurrent.ConcurrentHashMap

/**
 * Publisher-set targeting (hashed user id, user and app key-values) kept for the session and read
 * into every bid request.
 */
internal object SdkKeyValueState {

    /**
     * Volatile, so a set on one thread is seen by readers on other threads.
     */
    @Volatile
    private var hashedUserId: String? = null
    private val userKeyValues = ConcurrentHashMap<String, String>()
    private val appKeyValues = ConcurrentHashMap<String, String>()

    fun setHashedUserId(hashedUserId: String?) {
        this.hashedUserId = hashedUserId
    }

    fun getHashedUserId(): String? = hashedUserId

    /**
     * Setting a key that is already present overwrites its value.
     */
    fun setUserKeyValue(key: String, value: String) {
        userKeyValues[key] = value
    }

    /**
     * This returns the live map, not a copy, so later sets and clear() show through to callers.
     */
    fun getUserKeyValues(): Map<String, String> = userKeyValues

    fun setAppKeyValue(key: String, value: String) {
        appKeyValues[key] = value
    }

    fun getAppKeyValues(): Map<String, String> = appKeyValues

    /** Clears the hashed user id and both key-value maps. */
    fun clear() {
        hashedUserId = null
        userKeyValues.clear()
        appKeyValues.clear()
    }
}
