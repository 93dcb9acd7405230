/*
 * Packages WebView setup as a two-argument function that takes a composition scope and integer
 * flags. The constructor captures the hosting Activity, a VAST ad controller, the WebView, a
 * delay, the renderer config, the width and height, and six callbacks. invoke forwards these
 * unchanged to WebViewContent.setup, followed by the scope and flags, and returns its result.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview;

import android.app.Activity;
import android.webkit.WebView;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.RendererConfig;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.VastAdController;

import composition.ComposeScope;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function10;
import kotlin.jvm.functions.Function11;
import kotlin.jvm.functions.Function2;

public final class WebViewSetupFunction implements Function2 {
    public final Activity activity;
    public final VastAdController ad;
    public final int delayMs;
    public final int height;
    public final RendererConfig config;
    public final WebView webView;
    public final int width;
    public final Function0 onFailure;
    public final Function10 onMessage;
    public final Function11 onClick;
    public final Function11 onClose;
    public final Function0 onReady;
    public final Function1 onResult;

    /**
     * Parameter order matches the argument order of the WebViewContent.setup call, except that
     * width and height come last in both. Keep them aligned when adding values, because the
     * several int parameters can be swapped without a type error.
     */
    public WebViewSetupFunction(Activity activity, VastAdController ad, WebView webView, int delayMs, Function1 onResult, Function0 onFailure, Function10 onMessage, RendererConfig config, Function11 onClick, Function11 onClose, Function0 onReady, int width, int height) {
        this.activity = activity;
        this.ad = ad;
        this.webView = webView;
        this.delayMs = delayMs;
        this.onResult = onResult;
        this.onFailure = onFailure;
        this.onMessage = onMessage;
        this.config = config;
        this.onClick = onClick;
        this.onClose = onClose;
        this.onReady = onReady;
        this.width = width;
        this.height = height;
    }

    @Override
    public final Object invoke(Object scope, Object flags) {
        return WebViewContent.setup(this.activity, this.ad, this.webView, this.delayMs, this.onResult, this.onFailure, this.onMessage, this.config, this.onClick, this.onClose, this.onReady, this.width, this.height, (ComposeScope) scope, ((Integer) flags).intValue());
    }
}
