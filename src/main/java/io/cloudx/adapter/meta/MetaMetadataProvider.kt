/*
 * Holds the adapter's version and the Meta SDK version it targets.
 */
package io.cloudx.adapter.meta

internal const val AdapterVersion: String = "6.22.0.2"
internal const val MetaSdkVersion: String = "6.22.0"
