package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.TextView

/** The inline banner's mute toggle: a round scrim with an "M"/"S" letter for muted/sound. */
internal class MuteControlView(context: Context) : TextView(context) {

    init {
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.argb(153, 0, 0, 0))
        }
        setMuted(true)
    }

    fun setMuted(muted: Boolean) {
        text = if (muted) "M" else "S"
        contentDescription = if (muted) "Unmute" else "Mute"
    }
}
