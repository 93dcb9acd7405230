// Stand-in for androidx.webkit (not served as a build artefact): only the members the project calls.
// With no WebView provider behind it, it keeps per-WebView registries of the document-start
// scripts and the JavaScript message listeners that were added; dispatchWebMessage plays the page's
// postMessage call on a listener's object and reaches the listener only from an allowed origin.
package androidx.webkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class WebViewCompat {
    private static final Map<WebView, List<Script>> SCRIPTS = new WeakHashMap<>();
    private static final Map<WebView, Map<String, Listener>> LISTENERS = new WeakHashMap<>();

    private WebViewCompat() {
    }

    /** Receives the messages that the page posts to the named JavaScript object. */
    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
                           JavaScriptReplyProxy replyProxy);
    }

    /** The package of the WebView implementation in use, or null when none is loaded. */
    public static PackageInfo getCurrentWebViewPackage(Context context) {
        return WebView.getCurrentWebViewPackage();
    }

    /**
     * Only records the script; nothing here injects it into pages, unlike androidx, which runs it
     * at each document start.
     */
    public static ScriptHandler addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
        if (script == null || allowedOriginRules == null) throw new IllegalArgumentException("script and origins are required");
        final Script entry = new Script(script, allowedOriginRules);
        final List<Script> scripts;
        synchronized (SCRIPTS) {
            List<Script> list = SCRIPTS.get(webView);
            if (list == null) {
                list = new ArrayList<>();
                SCRIPTS.put(webView, list);
            }
            list.add(entry);
            scripts = list;
        }
        return () -> {
            synchronized (SCRIPTS) {
                scripts.remove(entry);
            }
        };
    }

    public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
                                             WebMessageListener listener) {
        if (jsObjectName == null || allowedOriginRules == null || listener == null) {
            throw new IllegalArgumentException("name, origins and listener are required");
        }
        synchronized (LISTENERS) {
            Map<String, Listener> byName = LISTENERS.get(webView);
            if (byName == null) {
                byName = new LinkedHashMap<>();
                LISTENERS.put(webView, byName);
            }
            if (byName.containsKey(jsObjectName)) {
                throw new IllegalArgumentException(jsObjectName + " is already registered");
            }
            byName.put(jsObjectName, new Listener(allowedOriginRules, listener));
        }
    }

    public static void removeWebMessageListener(WebView webView, String jsObjectName) {
        synchronized (LISTENERS) {
            Map<String, Listener> byName = LISTENERS.get(webView);
            if (byName != null) byName.remove(jsObjectName);
        }
    }

    /** The scripts that run at document start for a page of the given origin, in the order added. */
    public static List<String> getDocumentStartScripts(WebView webView, String origin) {
        List<String> result = new ArrayList<>();
        synchronized (SCRIPTS) {
            List<Script> list = SCRIPTS.get(webView);
            if (list != null) {
                for (Script s : list) {
                    // Rules match only by exact string here; androidx also accepts wildcard rules
                    // such as "*".
                    if (s.origins.contains(origin)) result.add(s.source);
                }
            }
        }
        return result;
    }

    /**
     * The page's jsObjectName.postMessage(data): delivered to the listener of that name when the
     * origin is allowed; returns whether a listener received it.
     */
    public static boolean dispatchWebMessage(WebView webView, String jsObjectName, String data, String origin,
                                             boolean isMainFrame) {
        Listener target;
        synchronized (LISTENERS) {
            Map<String, Listener> byName = LISTENERS.get(webView);
            target = byName == null ? null : byName.get(jsObjectName);
        }
        // Same exact-string origin test as getDocumentStartScripts.
        if (target == null || !target.origins.contains(origin)) return false;
        target.listener.onPostMessage(webView, new WebMessageCompat(data), Uri.parse(origin), isMainFrame,
                new JavaScriptReplyProxy(webView, jsObjectName));
        return true;
    }

    private static final class Script {
        final String source;
        final Set<String> origins;

        Script(String source, Set<String> origins) {
            this.source = source;
            this.origins = origins;
        }
    }

    private static final class Listener {
        final Set<String> origins;
        final WebMessageListener listener;

        Listener(Set<String> origins, WebMessageListener listener) {
            this.origins = origins;
            this.listener = listener;
        }
    }
}
