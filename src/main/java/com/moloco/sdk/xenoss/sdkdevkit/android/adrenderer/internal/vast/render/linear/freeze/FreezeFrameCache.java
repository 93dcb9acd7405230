package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.freeze;

import kotlin.coroutines.Continuation;

/**
 * Contract for extracting, in a suspending call, a Bitmap from a media file at a position given in
 * milliseconds.
 */
public interface FreezeFrameCache {
    Object extractFrameBuffer(String mediaPath, long positionMs, Continuation<? super android.graphics.Bitmap> continuation);
}
