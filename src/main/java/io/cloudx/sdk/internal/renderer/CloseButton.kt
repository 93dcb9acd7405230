package io.cloudx.sdk.internal.renderer

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.widget.Button

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.roundToInt
import kotlin.time.Duration

/**
 * Tap to dismiss button: a glyph centered over a translucent round scrim.
 * [setAppearance] and [setAdvances] restyle it.
 */
class CloseButton(
  context: Context,
  scrimColor: Int = SCRIM_COLOR,
  onClose: () -> Unit,
) : Button(context) {

  /** Tap-target size in pixels. */
  val sizePx: Int = CloseButtonMetrics.sizePx(context.resources.displayMetrics.density)

  var isCloseable: Boolean = true
    private set

  init {
    setText(GLYPH)
    setTextColor(Color.WHITE)
    setTextSize(GLYPH_SIZE_SP)
    setTypeface(Typeface.DEFAULT_BOLD)
    // Button's default font padding adds invisible leading/trailing space that under-centers
    // the glyph. Drop it so the width is exactly two insets and the glyph lands dead-center.
    includeFontPadding = false
    setPadding(0, 0, 0, 0)
    // Drop the platform press animation that `Button` enables through `StateListAnimator`.
    stateListAnimator = null
    // The round scrim is the button's background, inset equally on every side, so hiding the
    // button hides both scrim and glyph.
    val scrim = GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      setColor(scrimColor)
    }
    // At density 2.0 the inset is 2 * (50 - 40) / 2 = 10 px, so the 40 dp circle sits centered in
    // the 100 px square.
    val insetPx = CloseButtonMetrics.insetPx(context.resources.displayMetrics.density)
    background = InsetDrawable(scrim, insetPx, insetPx, insetPx, insetPx)
    contentDescription = DESCRIPTION
    setOnClickListener { onClose() }
  }

  /**
   * Restyles the dismiss button. The scrim is inset by a tenth of the [targetDp] diameter
   * around the glyph.
   */
  fun setAppearance(
    targetDp: Float,
    iconSp: Float,
    foreground: Int,
    scrimColor: Int,
  ) {
    setTextColor(foreground)
    setTextSize(iconSp)
    val scrim = GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      setColor(scrimColor)
    }
    // Example: targetDp 50 at density 2.0 gives 50 * 2 * 0.1 = 10 px on each side.
    val insetPx = (targetDp * context.resources.displayMetrics.density * 0.1f).roundToInt()
    background = InsetDrawable(scrim, insetPx, insetPx, insetPx, insetPx)
  }

  /**
   * Switches between the close glyph `✕` and the larger forward cue `›`, together with the
   * matching content description.
   */
  fun setAdvances(advances: Boolean) {
    // Text size is switched together with the glyph so that setAdvances(false) restores the
    // default close size.
    setText(if (advances) "\u203A" else GLYPH)
    setTextSize(if (advances) 28f else GLYPH_SIZE_SP)
    contentDescription = if (advances) "Next" else DESCRIPTION
  }

  /**
   * Clears isCloseable before hiding, so a caller that checks it never treats a concealed button
   * as dismissable.
   */
  fun conceal() {
    isCloseable = false
    visibility = INVISIBLE
  }

  /**
   * Makes the button visible before setting isCloseable, the reverse of the order in conceal().
   */
  fun reveal() {
    visibility = VISIBLE
    isCloseable = true
  }

  /**
   * When the delay is positive, onRevealed runs inside the coroutine after reveal(); if scope is
   * cancelled first, the button stays concealed and onRevealed is never called.
   */
  fun revealAfter(
    delay: Duration,
    scope: CoroutineScope,
    onRevealed: (() -> Unit)? = null,
  ) {
    // No positive delay: reveal right away.
    if (!delay.isPositive()) {
      reveal()
      onRevealed?.invoke()
      return
    }
    // Hidden and not closeable until the delay has passed.
    conceal()
    scope.launch {
      delay(delay)
      reveal()
      onRevealed?.invoke()
    }
  }

  companion object {

    private const val GLYPH = "\u2715"

    private const val GLYPH_SIZE_SP = 18f

    private val SCRIM_COLOR = Color.argb(128, 0, 0, 0)

    private const val DESCRIPTION = "Close ad"
  }
}
