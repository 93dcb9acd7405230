/*
 * Loads a resource's text by path and reports read failures as IOException.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview;

import java.io.IOException;

public interface ResourceLoader {
    String loadResource(String path) throws IOException;
}
