package io.cloudx.sdk.internal.renderer.vast

import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider

/**
 * Wraps the WebView's own accessibility provider: a click on a virtual node is first offered to
 * [activate] (which opens a generated CTA link when the node is one), and otherwise passed on.
 */
internal class GeneratedCtaAccessibilityProvider(
    private val inner: AccessibilityNodeProvider,
    private val activate: (AccessibilityNodeInfo) -> Boolean,
) : AccessibilityNodeProvider() {

    override fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNodeInfo? =
        inner.createAccessibilityNodeInfo(virtualViewId)

    override fun findAccessibilityNodeInfosByText(text: String?, virtualViewId: Int): MutableList<AccessibilityNodeInfo>? =
        inner.findAccessibilityNodeInfosByText(text, virtualViewId)

    override fun findFocus(focus: Int): AccessibilityNodeInfo? = inner.findFocus(focus)

    override fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            val node = inner.createAccessibilityNodeInfo(virtualViewId)
            if (node != null && activate(node)) return true
        }
        return inner.performAction(virtualViewId, action, arguments)
    }
}
