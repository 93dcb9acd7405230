/*
 * Provides progress UI for native video in two forms: a View-based ProgressBarView factory, which
 * NativeAdVideoContainerView hands to vastViewFactory, and a Compose linear progress indicator.
 * The View form also carries play and pause icons and their accessibility labels.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import android.content.Context
import android.graphics.Color
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.moloco.sdk.DrawableIds
import com.moloco.sdk.StringIds
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.ProgressBarView
import kotlinx.coroutines.flow.Flow

/**
 * The Boolean argument is ignored; only the modifier and progress reach LinearProgressIndicator,
 * which expects progress in the range 0f to 1f.
 */
private val nativeProgressBarComposable: @Composable (Modifier, Boolean, Float) -> Unit =
    @Composable { modifier, _, progress ->
        LinearProgressIndicator(progress = progress, modifier = modifier)
    }

/**
 * The accessibility labels are read from resources once, when the view is made, so they use the
 * context's locale at that moment.
 */
private fun createProgressBar(
    context: Context,
    isPlaying: Flow<Boolean>,
    progress: Flow<Float>,
): ProgressBarView = ProgressBarView(
    context = context,
    isPlaying = isPlaying,
    progress = progress,
    progressBarColor = Color.WHITE,
    playIcon = DrawableIds.playIcon,
    pauseIcon = DrawableIds.pauseIcon,
    playAccessibilityLabelText = context.getString(StringIds.playLabel),
    pauseAccessibilityLabelText = context.getString(StringIds.pauseLabel),
)

/**
 * A reference to createProgressBar, whose shape matches vastViewFactory's progressBarView
 * parameter.
 */
val progressBarViewFactory
    get() = ::createProgressBar

/**
 * Every read returns the same lambda instance.
 */
val progressBarComposable
    get() = nativeProgressBarComposable
