package io.cloudx.adapter.moloco

/**
 * Provides metadata for Moloco adapter versions
 */
internal const val MolocoSdkVersion: String = "4.13.0"
/**
 * The adapter version is the Moloco SDK version plus one more part.
 */
internal const val AdapterVersion: String = "4.13.0.2"
