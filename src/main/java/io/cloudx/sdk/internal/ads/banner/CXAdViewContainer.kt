package io.cloudx.sdk.internal.ads.banner

import android.view.View

/**
 * The slot a banner wrapper puts its rendered view into and takes it out of.
 */
internal interface CXAdViewContainer {
    /**
     * Paired with onRemove. Each takes the view being put in or taken out.
     */
    fun onAdd(view: View)

    fun onRemove(view: View)
}
