/*
 * Packages WebView creation as a one-argument function. The constructor captures the WebView, its
 * index, the shared loader state, the renderer config and four callbacks. invoke forwards them,
 * together with the supplied Context, to WebViewContent.create and returns its result.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview;

import android.content.Context;
import android.webkit.WebView;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.RendererConfig;

import flow.SharedState;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function10;

public final class WebViewCreateFunction implements Function1 {
    public final int index;
    public final SharedState loader;
    public final RendererConfig config;
    public final WebView webView;
    public final Function10 onCreate;
    public final Function1 onLoad;
    public final Function0 onError;
    public final Function0 onDone;

    /**
     * All fields are final and set only here, so every invoke reuses the same captured values and
     * callbacks.
     */
    public WebViewCreateFunction(Function10 onCreate, WebView webView, int index, SharedState loader, Function1 onLoad, Function0 onError, RendererConfig config, Function0 onDone) {
        this.onCreate = onCreate;
        this.webView = webView;
        this.index = index;
        this.loader = loader;
        this.onLoad = onLoad;
        this.onError = onError;
        this.config = config;
        this.onDone = onDone;
    }

    @Override
    public final Object invoke(Object context) {
        return WebViewContent.create(this.onCreate, this.webView, this.index, this.loader, this.onLoad, this.onError, this.config, this.onDone, (Context) context);
    }
}
