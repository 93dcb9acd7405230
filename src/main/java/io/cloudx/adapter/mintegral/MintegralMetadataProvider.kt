package io.cloudx.adapter.mintegral

/** Mintegral SDK version. */
const val MintegralSdkVersion: String = "17.1.91"

/** Adapter version: sync with [MintegralSdkVersion]. */
const val AdapterVersion: String = "17.1.91.0"
