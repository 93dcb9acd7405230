package io.cloudx.sdk

/**
 * The configuration information used to initialize the SDK.
 */
class CloudXInitializationConfiguration private constructor(
    val appKey: String,
    val pluginVersion: String?,
) {
    /**
     * The outer constructor is private, so this builder is the only way to create a configuration.
     */
    class Builder constructor(private val appKey: String) {
        /**
         * Stays null unless setPluginVersion is called before build.
         */
        private var pluginVersion: String? = null

        /** Builds and return the [CloudXInitializationConfiguration]. */
        fun build() = CloudXInitializationConfiguration(
            appKey = appKey,
            pluginVersion = pluginVersion
        )

        /**
         * Set Plugin Version.
         * @param pluginVersion Plugin Version.
         */
        fun setPluginVersion(pluginVersion: String) = apply { this.pluginVersion = pluginVersion }
    }

    companion object {
        /**
         * @param appKey The CloudX App Key.
         * @return [CloudXInitializationConfiguration.Builder] to create a [CloudXInitializationConfiguration].
         */
        @JvmStatic
        fun builder(appKey: String) = Builder(appKey)
    }
}
