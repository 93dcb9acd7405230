/*
 * Offers three fixed thread requirements, each an anonymous instance whose toString returns its
 * name, such as "MAIN". Since equals is not overridden, equality is by identity.
 */
package io.cloudx.sdk.mediator

interface CloudXMediatorThreadRequirement {

    companion object {
        @JvmStatic
        val MAIN: CloudXMediatorThreadRequirement = of("MAIN")
        @JvmStatic
        val BACKGROUND: CloudXMediatorThreadRequirement = of("BACKGROUND")
        @JvmStatic
        val ANY: CloudXMediatorThreadRequirement = of("ANY")

        private fun of(name: String) = object : CloudXMediatorThreadRequirement {
            override fun toString(): String = name
        }
    }
}
