/*
 * Builds a JSON object for mediator metadata by starting from the extras bundle and then putting
 * the six named metadata fields into it after the extras.
 */
@file:JvmName("MediatorMetadataKt")

package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.util.toJsonObject

internal fun MediatorMetadata.toJsonObject() =
    extras.toJsonObject().apply {
        put("mediatorName", mediatorName)
        put("mediatorVersion", mediatorVersion)
        put("mediatorSdkVersion", mediatorSdkVersion)
        put("minimumSdkVersion", minimumSdkVersion)
        put("minimumSdkVersionCode", minimumSdkVersionCode)
        put("mediatorApiVersion", mediatorApiVersion)
    }
