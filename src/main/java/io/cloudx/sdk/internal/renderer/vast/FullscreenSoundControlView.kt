package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.TextView

/** The fullscreen sound toggle: a round scrim with a "Sound on"/"Muted" word. */
internal class FullscreenSoundControlView(context: Context) : TextView(context) {

    init {
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        textSize = 11f
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.argb(153, 0, 0, 0))
        }
        setMuted(true)
    }

    fun setMuted(muted: Boolean) {
        text = if (muted) "Muted" else "Sound"
        contentDescription = if (muted) "Unmute" else "Mute"
    }

    fun finishToggleMotion() {
        alpha = 1f
    }
}
