/*
 * Decides whether the app runs on an emulator by matching Build identity strings against emulator
 * markers. The no-argument overload reads seven Build fields and hands them to the parameterized
 * overload, which is exposed for tests so each check can be fed fake values. The checks run in a
 * fixed order, the first match returns true, and every comparison ignores case.
 */
package io.cloudx.sdk.internal.buildinfo

import android.os.Build
import androidx.annotation.VisibleForTesting

internal object VirtualDeviceDetector {
    fun isVirtualDevice(): Boolean {
        val fingerprint = Build.FINGERPRINT
        val model = Build.MODEL
        val manufacturer = Build.MANUFACTURER
        val brand = Build.BRAND
        val device = Build.DEVICE
        val product = Build.PRODUCT
        val hardware = Build.HARDWARE

        return isVirtualDevice(fingerprint, model, manufacturer, brand, device, product, hardware)
    }

    /**
     * Only the fingerprint uses contains, so "generic" anywhere in it matches; the other fields
     * use startsWith, so model "SDK_GPHONE64" matches but "my sdk_gphone" does not.
     */
    @VisibleForTesting
    internal fun isVirtualDevice(
        fingerprint: String,
        model: String,
        manufacturer: String,
        brand: String,
        device: String,
        product: String,
        hardware: String,
    ): Boolean {
        // Check by fingerprint
        if (fingerprint.contains("generic", ignoreCase = true)) {
            return true
        }

        // Check by model
        if (model.startsWith("google_sdk", ignoreCase = true) || // standard emulator
            model.startsWith("Emulator", ignoreCase = true) ||   // standard emulator
            model.startsWith("Android SDK built for", ignoreCase = true) || // standard emulator
            model.startsWith("sdk_gphone", ignoreCase = true) // Android Emulator (Pixel)
        ) {
            return true
        }

        // Check by manufacturer
        if (manufacturer.startsWith("Genymotion", ignoreCase = true)) { // Genymotion
            return true
        }

        // Check by brand and device
        if (brand.startsWith("generic", ignoreCase = true) &&
            device.startsWith("generic", ignoreCase = true)
        ) { // generic
            return true
        }

        // Check by product
        if (product.startsWith("google_sdk", ignoreCase = true) || // standard emulator
            product.startsWith("sdk_gphone", ignoreCase = true) // Android Emulator (Pixel)
        ) {
            return true
        }

        // Check by hardware
        return hardware.startsWith(
            "goldfish",
            ignoreCase = true
        ) || // goldfish emulator
                hardware.startsWith(
                    "ranchu",
                    ignoreCase = true
                ) // ranchu emulator
    }
}
