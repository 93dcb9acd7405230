/*
 * Identifies ad formats by a string name. The companion holds six fixed instances built by the
 * private of function, and each is a separate anonymous object that does not override equals, so
 * comparing by name is the way to match formats.
 */
package io.cloudx.sdk.mediator

interface CloudXMediatorAdFormat {

    /** Format name, e.g. "banner", "native", "app_open". */
    val name: String

    companion object {
        @JvmStatic
        val BANNER: CloudXMediatorAdFormat = of("banner")
        @JvmStatic
        val MREC: CloudXMediatorAdFormat = of("mrec")
        @JvmStatic
        val NATIVE: CloudXMediatorAdFormat = of("native")
        @JvmStatic
        val APP_OPEN: CloudXMediatorAdFormat = of("app_open")
        @JvmStatic
        val INTERSTITIAL: CloudXMediatorAdFormat = of("interstitial")
        @JvmStatic
        val REWARDED: CloudXMediatorAdFormat = of("rewarded")

        private fun of(value: String) = object : CloudXMediatorAdFormat {
            override val name: String = value
        }

        /**
         * Keeps the argument order, so names(BANNER, MREC) gives ["banner", "mrec"].
         */
        @JvmStatic
        fun names(vararg formats: CloudXMediatorAdFormat): ArrayList<String> =
            ArrayList(formats.map { format -> format.name })
    }
}
