/*
 * The outcome of SDK initialization: the configuration on success, or the error on failure.
 */
package io.cloudx.sdk

sealed interface CloudXInitializationResult {

    data class Success internal constructor(val configuration: CloudXSdkConfiguration) : CloudXInitializationResult

    data class Failure internal constructor(val error: CloudXError) : CloudXInitializationResult
}
