// Stand-in for androidx.webkit (not served as a build artefact): only the members the project calls.
// Answers a page's message by calling back into the page's named object.
package androidx.webkit;

import android.webkit.WebView;
import org.json.JSONObject;

public class JavaScriptReplyProxy {
    private final WebView webView;
    private final String jsObjectName;

    JavaScriptReplyProxy(WebView webView, String jsObjectName) {
        this.webView = webView;
        this.jsObjectName = jsObjectName;
    }

    public void postMessage(String message) {
        webView.evaluateJavascript("if(window." + jsObjectName + "&&window." + jsObjectName + ".onmessage){window."
                + jsObjectName + ".onmessage({data:" + JSONObject.quote(message) + "});}", null);
    }
}
