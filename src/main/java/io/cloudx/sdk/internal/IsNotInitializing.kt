/*
 * Reports true for every initialization state except Initializing.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.internal.initialization.InitializationState

internal fun isNotInitializing(state: InitializationState) = state !is InitializationState.Initializing
