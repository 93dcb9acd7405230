/*
 * Builds a view that dims whatever lies beneath it and shows an indeterminate spinner centered
 * over it.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ProgressBar

/** Centered loading spinner over a dimmed backdrop. */
internal class LoadingOverlay(context: Context) : FrameLayout(context) {
    init {
        setBackgroundColor(BACKDROP_COLOR)
        val spinner = ProgressBar(context, null, android.R.attr.progressBarStyleLarge)
        // Tints the spinner white so it stands out against the dark backdrop.
        spinner.indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
        addView(spinner, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
    }

    companion object {
        /**
         * An alpha of 0xB3 (179 of 255) makes the black about 70% opaque.
         */
        private val BACKDROP_COLOR: Int = Color.argb(0xB3, 0, 0, 0)
    }
}
