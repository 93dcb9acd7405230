/*
 * Builds the view binders for native ads placed inside banner slots, each pairing a layout
 * resource with the view ids for title, call-to-action, icon, media and options content. Every
 * function runs the builder anew on each call, and the layouts they name must contain these shared
 * ids.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXNativeAdViewBinder
import io.cloudx.sdk.CloudXResources as R

object NativeInAdViewBinders {
    fun compact() = CloudXNativeAdViewBinder
        .Builder(R.layout.cloudx_native_in_banner_compact)
        .setTitleTextViewId(R.id.cloudx_nib_title)
        .setCallToActionButtonId(R.id.cloudx_nib_cta)
        .setIconImageViewId(R.id.cloudx_nib_icon)
        .setMediaContentViewGroupId(R.id.cloudx_nib_media)
        .setOptionsContentViewGroupId(R.id.cloudx_nib_options)
        .build()

    /**
     * Binds the same ids as compact but inflates a different layout resource.
     */
    fun compactVisibleMedia() = CloudXNativeAdViewBinder
        .Builder(R.layout.cloudx_native_in_banner_compact_visible_media)
        .setTitleTextViewId(R.id.cloudx_nib_title)
        .setCallToActionButtonId(R.id.cloudx_nib_cta)
        .setIconImageViewId(R.id.cloudx_nib_icon)
        .setMediaContentViewGroupId(R.id.cloudx_nib_media)
        .setOptionsContentViewGroupId(R.id.cloudx_nib_options)
        .build()

    /**
     * Unlike the compact binders, this also binds a body text view.
     */
    fun mrec() = CloudXNativeAdViewBinder
        .Builder(R.layout.cloudx_native_in_banner_mrec)
        .setTitleTextViewId(R.id.cloudx_nib_title)
        .setBodyTextViewId(R.id.cloudx_nib_body)
        .setCallToActionButtonId(R.id.cloudx_nib_cta)
        .setIconImageViewId(R.id.cloudx_nib_icon)
        .setMediaContentViewGroupId(R.id.cloudx_nib_media)
        .setOptionsContentViewGroupId(R.id.cloudx_nib_options)
        .build()
}
