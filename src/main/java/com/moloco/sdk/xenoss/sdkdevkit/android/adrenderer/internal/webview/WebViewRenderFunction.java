/*
 * Packages a WebView render call as a two-argument function that takes a composition scope and
 * integer flags. The constructor captures the WebView, its index and state holder, a lifecycle
 * modifier, a timeout, the renderer config, scale, the enabled flag, a tracker, three size values
 * and four callbacks. invoke passes all of them unchanged to WebViewContent.render, followed by
 * the scope and flags, and returns its result.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview;

import android.webkit.WebView;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.RendererConfig;

import composition.ComposeScope;
import composition.StateHolder;

import flow.EventStream;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function11;
import kotlin.jvm.functions.Function2;

import layout.ViewModifier;

public final class WebViewRenderFunction implements Function2 {
    public final boolean enabled;
    public final ViewModifier lifecycle;
    public final WebView webView;
    public final EventStream tracker;
    public final long timeoutMs;
    public final RendererConfig config;
    public final int depth;
    public final int height;
    public final int index;
    public final StateHolder state;
    public final Function1 onChange;
    public final Function0 onStart;
    public final Function0 onStop;
    public final Function11 onEvent;
    public final float scale;
    public final int width;

    /**
     * Constructor parameters follow the same order as the leading arguments in the
     * WebViewContent.render call. When adding a value, keep both lists aligned so that same-typed
     * ints such as width, height and depth are not swapped.
     */
    public WebViewRenderFunction(WebView webView, int index, StateHolder state, Function1 onChange, Function0 onStart, Function0 onStop, ViewModifier lifecycle, long timeoutMs, Function11 onEvent, RendererConfig config, float scale, boolean enabled, EventStream tracker, int width, int height, int depth) {
        this.webView = webView;
        this.index = index;
        this.state = state;
        this.onChange = onChange;
        this.onStart = onStart;
        this.onStop = onStop;
        this.lifecycle = lifecycle;
        this.timeoutMs = timeoutMs;
        this.onEvent = onEvent;
        this.config = config;
        this.scale = scale;
        this.enabled = enabled;
        this.tracker = tracker;
        this.width = width;
        this.height = height;
        this.depth = depth;
    }

    @Override
    public final Object invoke(Object scope, Object flags) {
        return WebViewContent.render(this.webView, this.index, this.state, this.onChange, this.onStart, this.onStop, this.lifecycle, this.timeoutMs, this.onEvent, this.config, this.scale, this.enabled, this.tracker, this.width, this.height, this.depth, (ComposeScope) scope, ((Integer) flags).intValue());
    }
}
