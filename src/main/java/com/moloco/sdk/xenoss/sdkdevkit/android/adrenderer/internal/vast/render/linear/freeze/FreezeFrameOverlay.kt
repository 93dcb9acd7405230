package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.freeze

import android.content.Context
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.VastLinearViewModel

/**
 * Creates a [FreezeFrameView] for the local media file of the given [viewModel].
 *
 * The view manages its own visibility and lifecycle, showing a frame while
 * [VastLinearViewModel.isCompleted] is true.
 *
 * @param context The [android.content.Context] to use for building the view.
 * @param viewModel The [VastLinearViewModel] that drives the overlay.
 */
internal fun createFreezeFrameView(context: Context, viewModel: VastLinearViewModel): FreezeFrameView =
    FreezeFrameView(
        context = context,
        localMediaResourcePath = viewModel.localMediaResourcePath(),
        freezePositionProvider = { viewModel.freezePosition() },
        isCompleted = viewModel.isCompleted(),
    )
