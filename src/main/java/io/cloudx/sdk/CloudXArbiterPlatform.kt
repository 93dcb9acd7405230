/*
 * Models the platform that arbitrates ads as a value type. Equality, hash and string form all come
 * from name alone, so any two instances with the same name compare equal. The companion constants
 * are anonymous subclasses built by the private factory.
 */
package io.cloudx.sdk

abstract class CloudXArbiterPlatform protected constructor() {
    abstract val name: String

    final override fun equals(other: Any?): Boolean {
        // Null or any object that is not a CloudXArbiterPlatform returns false before names are
        // compared.
        val otr = (other ?: return false) as? CloudXArbiterPlatform ?: return false
        return otr.name == name
    }

    final override fun hashCode(): Int = name.hashCode()

    final override fun toString(): String = name

    companion object {
        @JvmStatic
        val CLOUDX = of("CLOUDX")

        @JvmStatic
        val LEVELPLAY = of("LEVELPLAY")

        @JvmStatic
        val PUBMATIC = of("PUBMATIC")

        @JvmStatic
        val ADMOB = of("ADMOB")

        @JvmStatic
        val GAM = of("GAM")

        @JvmStatic
        val CUSTOM = of("CUSTOM")

        @JvmStatic
        val NONE = of("NONE")

        private fun of(name: String): CloudXArbiterPlatform = object : CloudXArbiterPlatform() {
            override val name: String get() = name
        }
    }
}
