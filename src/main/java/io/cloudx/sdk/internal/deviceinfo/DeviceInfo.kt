package io.cloudx.sdk.internal.deviceinfo

/** The device facts the SDK sends with its requests, read once per process. */
internal data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val hwVersion: String,
    val isTablet: Boolean,
    val os: String,
    val osVersion: String,
    val apiLevel: Int,
    val language: String,
    val mobileCarrier: String,
    val mccmnc: String,
    val density: Float,
)
