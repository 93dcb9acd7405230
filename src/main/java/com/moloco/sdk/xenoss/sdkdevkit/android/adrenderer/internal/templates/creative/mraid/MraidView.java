/*
 * Contract for an MRAID view. It can be opened, closed, resumed and removed, can run scripts
 * (which may throw JSONException), reports its exposure state, and can toggle expansion with
 * properties.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.creative.mraid;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.ExpandProperties;

import flow.ExposureState;

import org.json.JSONException;

public interface MraidView {
    void close();

    void evaluateScript(String script) throws JSONException;

    ExposureState getState();

    void open();

    void remove();

    void resume();

    void setExpanded(boolean expanded, ExpandProperties properties);
}
