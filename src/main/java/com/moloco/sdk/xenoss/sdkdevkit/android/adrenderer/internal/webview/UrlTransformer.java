/*
 * Contract for mapping one URL string to another.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview;

public interface UrlTransformer {
    String transform(String url);
}
