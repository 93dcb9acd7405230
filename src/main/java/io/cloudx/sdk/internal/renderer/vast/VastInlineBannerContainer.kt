package io.cloudx.sdk.internal.renderer.vast

import android.view.View

/** Views of an inline VAST banner: the content view, its tap overlay and the mute control. */
internal data class VastInlineBannerContainer(
    val view: View,
    val tapOverlay: View,
    val muteControl: MuteControlView
)
