package io.cloudx.sdk.internal.renderer

import kotlin.math.roundToInt

/** Geometry of the close tap target, with density as the only input. */
object CloseButtonMetrics {

  /** Tap-target diameter. The renderer sizes the button to this. */
  const val TAP_TARGET_DP = 50

  /** Visual scrim diameter, centered inside the tap target. */
  const val VISUAL_DIAMETER_DP = 40

  /** Pixel size of the tap-target square. */
  fun sizePx(density: Float): Int = (TAP_TARGET_DP * density).roundToInt()

  /** Edge inset that centers the visual circle inside the tap-target square. */
  fun insetPx(density: Float): Int = (density * ((TAP_TARGET_DP - VISUAL_DIAMETER_DP) / 2f)).roundToInt()
}
