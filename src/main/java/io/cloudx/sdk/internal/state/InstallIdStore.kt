/*
 * Abstracts the external install ID backend; a null or blank retrieve result makes
 * InstallIdProvider push its local ID.
 */
package io.cloudx.sdk.internal.state

internal interface InstallIdStore {
    suspend fun retrieve(): String?
    suspend fun store(value: String)
}
