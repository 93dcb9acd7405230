package io.cloudx.sdk.internal.renderer.vast

import android.net.Uri

/**
 * True for the on-device VAST mount under `cloudx-vast/` on `appassets.androidplatform.net`. All paths
 * under the mount are local assets.
 */
internal fun isMediaMount(uri: Uri): Boolean =
    uri.scheme == "https" && uri.host == "appassets.androidplatform.net" && uri.path?.startsWith("/cloudx-vast/") == true
