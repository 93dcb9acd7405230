/*
 * Extends the render layer with the ad lifecycle, an event tracker stream and a finish call.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLifecycle;

import flow.EventStream;

public interface VastRenderer extends VastRenderLayer, AdLifecycle {

    EventStream getTracker();

    void finish();
}
