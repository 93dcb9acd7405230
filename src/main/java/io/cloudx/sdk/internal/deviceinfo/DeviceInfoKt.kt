package io.cloudx.sdk.internal.deviceinfo

/**
 * Converts this device instance to an OpenRTB device type code.
 *
 * @return OpenRTB device type code: 5 for tablets, 4 for phones
 */
internal fun DeviceInfo.toOrtbDeviceType(): Int = if (isTablet) 5 else 4
