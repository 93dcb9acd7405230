package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import io.cloudx.sdk.internal.renderer.BaseWebView

/**
 * The media view of a renderer-built native ad: a WebView that shows the main image at [imageUrl],
 * scaled to fit. When the WebView's renderer process is gone, [onRendererGone] is called so the
 * owner can release the view.
 */
internal class NativeMediaWebView(
    context: Context,
    imageUrl: String,
    private val onRendererGone: () -> Unit,
) : BaseWebView(context) {

    init {
        setBackgroundColor(Color.TRANSPARENT)
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        webViewClient = object : WebViewClient() {
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                onRendererGone()
                return true
            }
        }
        val html = "<html><body style=\"margin:0;height:100%\">" +
            "<img src=\"${TextUtils.htmlEncode(imageUrl)}\" style=\"width:100%;height:100%;object-fit:contain\">" +
            "</body></html>"
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }
}
