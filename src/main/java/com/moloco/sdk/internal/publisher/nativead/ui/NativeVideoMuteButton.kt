/*
 * Builds the white mute/unmute control for native video ads in two forms: a View-based
 * MuteButtonView made through a factory, and a Compose composable. Both forms use the same mute
 * and unmute drawables, a white tint and top-start placement. The factory is the one passed to
 * vastViewFactory as muteButtonView in NativeAdVideoContainerView.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import com.moloco.sdk.DrawableIds
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.MuteButtonView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.muteButtonContent
import kotlinx.coroutines.flow.Flow

/**
 * Gravity.TOP or Gravity.START combines both flags with a bitwise OR, so the button sits in the
 * top-start corner; the two flows are passed through unchanged.
 */
private fun createMuteButtonView(
    context: Context,
    isPlayerPlaying: Flow<Boolean>,
    mute: Flow<Boolean>,
): MuteButtonView = MuteButtonView(
    context = context,
    isPlayerPlaying = isPlayerPlaying,
    mute = mute,
    tint = Color.WHITE,
    muteIcon = DrawableIds.muteIcon,
    unmuteIcon = DrawableIds.unmuteIcon,
    alignVertical = Gravity.TOP or Gravity.START,
)

/**
 * The getter returns a reference to createMuteButtonView, whose shape matches the muteButtonView
 * parameter of vastViewFactory.
 */
val muteButtonViewFactory: (Context, Flow<Boolean>, Flow<Boolean>) -> MuteButtonView
    get() = ::createMuteButtonView

/**
 * The Compose Color is written out in full because android.graphics.Color already holds the short
 * name here.
 */
@Composable
fun nativeVideoMuteButton() = muteButtonContent(
    alignment = Alignment.TopStart,
    tint = androidx.compose.ui.graphics.Color.White,
    muteIcon = painterResource(id = DrawableIds.muteIcon),
    unmuteIcon = painterResource(id = DrawableIds.unmuteIcon),
)
