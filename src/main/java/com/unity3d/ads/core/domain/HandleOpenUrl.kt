/*
 * Declares a suspending, function-style contract for opening a URL on behalf of an ad.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.core.data.model.AdObject

interface HandleOpenUrl {
    /**
     * By default the action is Android's view intent, with no extras and useBrowser false.
     */
    suspend operator fun invoke(
        adObject: AdObject,
        url: String,
        clickPosition: String?,
        action: String? = "android.intent.action.VIEW",
        extras: Map<String, Any>? = null,
        useBrowser: Boolean = false
    )
}
