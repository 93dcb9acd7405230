/*
 * Runs adLoader.load with the start time held in loadStartTimeMs.
 */
package io.cloudx.sdk.internal.ads.nativead

internal suspend fun NativeManager.loadFromStart() =
    adLoader.load(loadStartTimeMs.get())
