package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.TextView

/** The "Skip" control: a white label on a translucent rounded scrim. */
internal class SkipControlView(context: Context) : TextView(context) {

    init {
        text = "Skip"
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        val density = context.resources.displayMetrics.density
        setPadding((12 * density).toInt(), (6 * density).toInt(), (12 * density).toInt(), (6 * density).toInt())
        background = GradientDrawable().apply {
            cornerRadius = 16 * density
            setColor(Color.argb(153, 0, 0, 0))
        }
        contentDescription = "Skip ad"
    }

    /** The label is shown at once; there is no glyph animation to run. */
    fun revealGlyph() {
        alpha = 1f
    }

    fun finishGlyphReveal() {
        alpha = 1f
    }
}
