/*
 * A native ad image, held as an optional drawable and an optional URI.
 */
package io.cloudx.sdk

import android.graphics.drawable.Drawable
import android.net.Uri

class CloudXNativeAdImage(
    val drawable: Drawable? = null,
    val uri: Uri? = null
)
