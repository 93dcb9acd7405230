package io.cloudx.sdk.internal.renderer.vast

import android.net.Uri

/**
 * True for the on-device VAST mount under `cloudx-vast/` on `appassets.androidplatform.net`. All paths
 * under the mount are local assets.
 */
private fun Uri.isMediaMount(): Boolean =
    scheme == "https" && host == "appassets.androidplatform.net" && path?.startsWith("/cloudx-vast/") == true
