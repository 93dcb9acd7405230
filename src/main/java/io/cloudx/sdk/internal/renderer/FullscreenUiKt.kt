package io.cloudx.sdk.internal.renderer

import android.content.pm.ActivityInfo
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Default requested orientation for renderer-backed fullscreen ad activities.
 */
internal const val FULLSCREEN_DEFAULT_ORIENTATION: Int = ActivityInfo.SCREEN_ORIENTATION_USER

/**
 * Insets [view]'s content by the system-bar and display-cutout insets so fullscreen
 * surfaces fit inside the safe area.
 */
internal fun View.padForSafeArea() {
    // Padding is set to the system bar and cutout insets combined, and the insets are consumed so
    // child views do not pad again.
    ViewCompat.setOnApplyWindowInsetsListener(this) { insetView, insets ->
        val bars = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
        )
        insetView.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        WindowInsetsCompat.CONSUMED
    }
    // Asks for an inset pass so the listener runs even if the view is already attached.
    ViewCompat.requestApplyInsets(this)
}
