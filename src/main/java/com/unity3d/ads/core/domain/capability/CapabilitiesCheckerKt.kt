/*
 * Reports whether a named class loads through the checker's class loader, without running its
 * static initializers.
 */
@file:JvmName("CapabilitiesCheckerKt")

package com.unity3d.ads.core.domain.capability

fun isClassResolvable(className: String): Boolean = runCatching {
    Class.forName(
        className,
        false,
        CapabilitiesChecker::class.java.classLoader
    )
}.isSuccess
