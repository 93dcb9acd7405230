/*
 * Shared SDK version name and code that adapter params objects report.
 */
@file:JvmName("AdapterParamsFactoryKt")

package io.cloudx.sdk.internal.adapter

internal const val SDK_VERSION = "4.13.0"
internal const val SDK_VERSION_CODE = 4013000
