/*
 * Runs every checker once, on the first invoke, and merges their capabilities into one cached
 * Android message that later calls return unchanged.
 */
package com.unity3d.ads.core.domain.capability

import quasavel.v1.InitializationRequestOuterClass.QuickCapabilities
import quasavel.v1.QuickCapabilitiesKt

class AndroidGatherQuickCapabilities(
    private val checkers: List<CapabilitiesChecker>,
) : GatherQuickCapabilities {
    private val capabilities by lazy {
        QuickCapabilitiesKt.android {
            // Checker order is kept, and distinct drops any capability reported by several
            // checkers.
            capabilities.addAll(checkers
                .flatMap {
                    it()
                }
                .distinct()
            )
        }
    }

    override fun invoke(): QuickCapabilities.Android {
        return capabilities
    }
}
