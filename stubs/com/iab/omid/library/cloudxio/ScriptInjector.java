// Stand-in for the Open Measurement SDK (com.iab.omid.library.cloudxio), which is not served:
// puts a script tag with the given content into the page's head (or at its start when it has none).
package com.iab.omid.library.cloudxio;

import java.util.Locale;

public final class ScriptInjector {
    private ScriptInjector() {
    }

    public static String injectScriptContentIntoHtml(String scriptContent, String html) {
        if (scriptContent == null || html == null) throw new IllegalArgumentException("script and html must not be null");
        String tag = "<script type=\"text/javascript\">" + scriptContent + "</script>";
        String lower = html.toLowerCase(Locale.ROOT);
        int head = lower.indexOf("<head");
        if (head >= 0) {
            int end = lower.indexOf('>', head);
            if (end >= 0) return html.substring(0, end + 1) + tag + html.substring(end + 1);
        }
        return tag + html;
    }
}
