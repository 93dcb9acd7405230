/*
 * Represents how exact a revenue value is, as a value identified only by its name. The companion
 * offers four fixed constants and no factory for other names. Equality, hash code and string form
 * come from the name and cannot be overridden.
 */
package io.cloudx.sdk

abstract class CloudXRevenuePrecision protected constructor() {

    abstract val name: String

    /**
     * Name comparison is case-sensitive and untrimmed, so an instance equals EXACT only if its
     * name is exactly "exact".
     */
    final override fun equals(other: Any?): Boolean = other is CloudXRevenuePrecision && other.name == name

    final override fun hashCode(): Int = name.hashCode()

    final override fun toString(): String = name

    companion object {

        // Precisions are compared by name only.
        private fun of(precisionName: String) = object : CloudXRevenuePrecision() {
            override val name: String = precisionName
        }

        @JvmStatic
        val EXACT: CloudXRevenuePrecision = of("exact")

        @JvmStatic
        val ESTIMATED: CloudXRevenuePrecision = of("estimated")

        @JvmStatic
        val PUBLISHER_DEFINED: CloudXRevenuePrecision = of("publisher_defined")

        @JvmStatic
        val UNDEFINED: CloudXRevenuePrecision = of("undefined")
    }
}
