package io.cloudx.sdk

abstract class CloudXArbiterPrecision protected constructor() {
    abstract val name: String

    final override fun equals(other: Any?): Boolean {
        // Null or any other type is never equal; otherwise only the name is compared.
        val otr = (other ?: return false) as? CloudXArbiterPrecision ?: return false
        return otr.name == name
    }

    final override fun hashCode(): Int = name.hashCode()

    final override fun toString(): String = name

    companion object {
        /** Revenue value defined by the publisher. */
        @JvmStatic
        val PUBLISHER_DEFINED = of("PUBLISHER_DEFINED")

        /** Data point is the exact revenue from the impression. */
        @JvmStatic
        val EXACT = of("EXACT")

        /** Data point is an estimated or average value. */
        @JvmStatic
        val ESTIMATED = of("ESTIMATED")

        /** The precision is undefined. */
        @JvmStatic
        val UNDEFINED = of("UNDEFINED")

        /**
         * Creates a new CloudXArbiterPrecision with the given name and returns it
         */
        @JvmStatic
        fun of(name: String): CloudXArbiterPrecision = object : CloudXArbiterPrecision() {
            override val name: String get() = name
        }
    }
}
