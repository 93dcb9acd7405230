/*
 * Holds a carrier name paired with its MCC/MNC string.
 */
package io.cloudx.sdk.internal.deviceinfo

internal data class MobileCarrierData(
    val carrier: String,
    val mccmnc: String,
)
