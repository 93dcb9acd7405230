/*
 * Holds one mediator's name, version strings, minimum SDK version code, API version and a Bundle
 * of extras.
 */
package io.cloudx.sdk.internal.mediator

import android.os.Bundle

internal data class MediatorMetadata(
    val mediatorName: String,
    val mediatorVersion: String,
    val mediatorSdkVersion: String,
    val minimumSdkVersion: String,
    val minimumSdkVersionCode: Int,
    val mediatorApiVersion: Int,
    val extras: Bundle
)
