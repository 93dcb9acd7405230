/*
 * Defines the ad formats an adapter can declare. The companion holds one fixed instance per
 * format, each carrying only its name, and names() turns any of them into an ArrayList of name
 * strings in argument order.
 */
package io.cloudx.sdk.adapter

/** An ad format an adapter declares it serves, by [name]. */
interface CloudXAdapterAdFormat {

    /** Format name, e.g. "banner", "native_reel". */
    val name: String

    companion object {
        @JvmStatic
        val BANNER: CloudXAdapterAdFormat = of("banner")
        @JvmStatic
        val MREC: CloudXAdapterAdFormat = of("mrec")
        @JvmStatic
        val INTERSTITIAL: CloudXAdapterAdFormat = of("interstitial")
        @JvmStatic
        val REWARDED: CloudXAdapterAdFormat = of("rewarded")
        @JvmStatic
        val APP_OPEN: CloudXAdapterAdFormat = of("app_open")
        @JvmStatic
        val NATIVE: CloudXAdapterAdFormat = of("native")
        @JvmStatic
        val NATIVE_REEL: CloudXAdapterAdFormat = of("native_reel")
        @JvmStatic
        val NATIVE_BANNER: CloudXAdapterAdFormat = of("native_banner")
        @JvmStatic
        val NATIVE_MREC: CloudXAdapterAdFormat = of("native_mrec")

        /**
         * Each call builds a new anonymous object with identity equality, so two formats with the
         * same name are equal only if they are the same object; compare by name when unsure.
         */
        private fun of(value: String) = object : CloudXAdapterAdFormat {
            override val name: String = value
        }

        /** The formats' names, in argument order. */
        @JvmStatic
        fun names(vararg formats: CloudXAdapterAdFormat): ArrayList<String> =
            ArrayList(formats.map { format -> format.name })
    }
}
