package io.cloudx.sdk.internal.ads.nativead

import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.CloudXResources as R
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withMainContext
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders [CloudXNativeAdImage] into [ImageView] asset slots, decoding only local file images.
 */
internal object NativeImageAssetBinder {

    // View tag holding the URI whose decode is pending for an ImageView.
    private val NATIVE_IMAGE_ASSET_URI_TAG = R.id.cloudx_native_image_asset_uri

    private val scope = ThreadUtils.createIOScope("NativeImageAssetBinder")

    fun bind(imageView: ImageView?, image: CloudXNativeAdImage?): Boolean {
        if (imageView == null) return false
        val safeImage = image ?: run {
            // Every path that ends without a pending decode clears the tag, so an earlier
            // in-flight decode won't land on this view.
            clearPendingUri(imageView)
            return false
        }

        safeImage.drawable?.let { drawable ->
            clearPendingUri(imageView)
            imageView.setImageDrawable(drawable)
            return true
        }

        val uri = safeImage.uri ?: run {
            clearPendingUri(imageView)
            return false
        }

        if (!isLocalUri(uri)) {
            clearPendingUri(imageView)
            return false
        }

        // The tag records the latest requested URI; the main-thread check after decoding drops any
        // result whose URI no longer matches, so a stale decode can't overwrite a newer image.
        imageView.setTag(NATIVE_IMAGE_ASSET_URI_TAG, uri)
        setAndDownscaleImageUri(imageView, uri)
        return true
    }

    /**
     * Decodes the image right away if the view is measured, otherwise after the view's next posted pass.
     */
    private fun setAndDownscaleImageUri(imageView: ImageView, uri: Uri) {
        if (imageView.height > 0 && imageView.width > 0) {
            setAndDownscaleBitmap(imageView, uri)
        } else {
            // Defer decode so measured dimensions are likely available
            imageView.post { setAndDownscaleBitmap(imageView, uri) }
        }
    }

    private fun setAndDownscaleBitmap(imageView: ImageView, uri: Uri) {
        // A URI with no path can't be decoded, so nothing is shown and any earlier image stays in
        // place.
        val path = uri.path ?: return
        val (targetWidth, targetHeight) = targetSizeFor(imageView)
        scope.launch {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // Bounds-only pass: it reads outWidth and outHeight without allocating pixels, so the
            // sample size is known before the full decode.
            BitmapFactory.decodeFile(path, options)
            options.inSampleSize = calculateInSampleSize(
                imageWidth = options.outWidth,
                imageHeight = options.outHeight,
                targetWidth = targetWidth,
                targetHeight = targetHeight
            )
            options.inJustDecodeBounds = false
            val bitmap = BitmapFactory.decodeFile(path, options)

            // ImageView may only be touched on the main thread, while the decode runs on the IO
            // scope.
            withMainContext {
                // Only apply if the view has not been rebound to another image meanwhile
                if (bitmap != null && imageView.getTag(NATIVE_IMAGE_ASSET_URI_TAG) == uri) {
                    imageView.setImageBitmap(bitmap)
                }
            }
        }
    }

    private fun calculateInSampleSize(
        imageWidth: Int,
        imageHeight: Int,
        targetWidth: Int,
        targetHeight: Int,
    ): Int {
        var inSampleSize = 1
        if (imageHeight > targetHeight || imageWidth > targetWidth) {
            // Doubling stops once one more halving would take a side below its target, so the
            // decoded bitmap keeps both sides at or above the target. Example: a 4000x3000 image
            // for a 500x500 view gives 4, decoding to 1000x750.
            while (imageHeight / (inSampleSize * 2) >= targetHeight &&
                imageWidth / (inSampleSize * 2) >= targetWidth
            ) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    // Derive the decode target from the measured view, or from the smaller display dimension as a fallback.
    private fun targetSizeFor(imageView: ImageView): Pair<Int, Int> {
        val viewWidth = imageView.width
        val viewHeight = imageView.height
        if (viewWidth > 0 && viewHeight > 0) return viewWidth to viewHeight

        val displayMetrics = imageView.resources.displayMetrics
        val fallbackSize = minOf(
            displayMetrics.widthPixels,
            displayMetrics.heightPixels,
        ).takeIf { it > 0 } ?: 1
        return fallbackSize to fallbackSize
    }

    // Accepts "file" URIs and scheme-less absolute paths.
    internal fun isLocalUri(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.US)

        return when (scheme) {
            // Without a scheme, only an absolute path counts as a local file; relative paths are
            // rejected.
            null, "" -> uri.path?.startsWith("/") == true
            "file" -> true
            else -> false
        }
    }

    private fun clearPendingUri(imageView: ImageView) {
        imageView.setTag(NATIVE_IMAGE_ASSET_URI_TAG, null)
    }
}
