/*
 * Combines companion control, ad event emission, playback control and click-through handling into
 * one VAST rendering layer. On top of these it adds access to the player view, the creative id and
 * a dismiss call.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.VideoPlayer;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.ClickThroughHandler;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.AdEventSource;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackController;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.companion.CompanionController;

public interface VastRenderLayer extends CompanionController, AdEventSource, PlaybackController, ClickThroughHandler {
    VideoPlayer getPlayerView();

    String getCreativeId();

    void dismiss();
}
