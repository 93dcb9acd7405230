package io.cloudx.sdk.internal.util

import kotlin.math.roundToInt

/** [px] device pixels in density-independent pixels at [density], rounded to the nearest dp. */
internal fun pxToDp(px: Int, density: Float): Int = if (density > 0f) (px / density).roundToInt() else px
