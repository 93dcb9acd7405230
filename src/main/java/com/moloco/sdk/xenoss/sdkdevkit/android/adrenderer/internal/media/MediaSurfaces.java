/*
 * Provides a back surface and a front surface, each wrapped in a MediaResult.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media;

import com.moloco.sdk.internal.MediaResult;

public interface MediaSurfaces {
    MediaResult getBackSurface();

    MediaResult getFrontSurface();
}
