/*
 * Represents an ad revenue platform as a value identified only by its name, with four fixed
 * constants and a factory for other names. Equality, hash code and string form all come from the
 * name and are final, so every subclass behaves alike.
 */
package io.cloudx.sdk

abstract class CloudXRevenuePlatform protected constructor() {

    abstract val name: String

    final override fun equals(other: Any?): Boolean = other is CloudXRevenuePlatform && other.name == name

    final override fun hashCode(): Int = name.hashCode()

    final override fun toString(): String = name

    companion object {

        // Platforms are compared by name only.
        private fun of(platformName: String) = object : CloudXRevenuePlatform() {
            override val name: String = platformName
        }

        @JvmStatic
        val ADMOB: CloudXRevenuePlatform = of("AdMob")

        @JvmStatic
        val GAM: CloudXRevenuePlatform = of("GAM")

        @JvmStatic
        val INMOBI: CloudXRevenuePlatform = of("InMobi")

        @JvmStatic
        val TOPON: CloudXRevenuePlatform = of("TopOn")

        /**
         * Surrounding whitespace is trimmed but case is kept, so custom(" AdMob ") equals ADMOB
         * while custom("admob") does not.
         */
        @JvmStatic
        fun custom(name: String): CloudXRevenuePlatform = of(name.trim())
    }
}
