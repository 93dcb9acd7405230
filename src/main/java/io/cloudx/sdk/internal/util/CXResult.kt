/*
 * Models an outcome that is either a value or a CloudXError, so callers can chain steps without
 * exceptions: map and flatMap run their transform only on Success and pass a Failure through
 * unchanged, fold and handle branch on both cases, and the require functions throw
 * IllegalStateException when the case is the wrong one.
 */
package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError

internal sealed class CXResult<out R> {

    data class Success<R>(val value: R) : CXResult<R>()
    /**
     * Failure is typed CXResult<Nothing>, and because R is covariant it fits any CXResult<T>,
     * which is what lets map and flatMap return this unchanged.
     */
    data class Failure(val error: CloudXError) : CXResult<Nothing>()

    fun isSuccess(): Boolean = this is Success
    fun isFailure(): Boolean = this is Failure

    fun <T> map(transform: (R) -> T): CXResult<T> =
        when (this) {
            is Success -> Success(transform(value))
            is Failure -> this
        }

    fun <T> flatMap(transform: (R) -> CXResult<T>): CXResult<T> =
        when (this) {
            is Success -> transform(value)
            is Failure -> this
        }

    fun <T> fold(
        onSuccess: (R) -> T,
        onFailure: (CloudXError) -> T,
    ): T =
        when (this) {
            is Success -> onSuccess(value)
            is Failure -> onFailure(error)
        }

    fun handle(
        onSuccess: (R) -> Unit,
        onFailure: (CloudXError) -> Unit,
    ) {
        when (this) {
            is Success -> onSuccess(value)
            is Failure -> onFailure(error)
        }
    }

    /**
     * Returns the same instance so that calls such as onSuccess { }.onFailure { } can be chained.
     */
    fun onSuccess(action: (R) -> Unit): CXResult<R> {
        if (this is Success) {
            action(value)
        }
        return this
    }

    fun onFailure(action: (CloudXError) -> Unit): CXResult<R> {
        if (this is Failure) {
            action(error)
        }
        return this
    }

    fun successOrNull(): R? =
        when (this) {
            is Success -> value
            is Failure -> null
        }

    fun failureOrNull(): CloudXError? =
        when (this) {
            is Success -> null
            is Failure -> error
        }

    fun requireSuccess(): R =
        when (this) {
            is Success -> value
            is Failure -> error("Expected Success but was Failure: $error")
        }

    fun requireFailure(): CloudXError =
        when (this) {
            is Success -> error("Expected Failure but was Success: $value")
            is Failure -> error
        }
}
