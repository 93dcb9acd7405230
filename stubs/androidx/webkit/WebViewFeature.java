// Stand-in for androidx.webkit (not served as a build artefact): only the members the project calls.
// Reports as supported the features this stand-in implements (see WebViewCompat).
package androidx.webkit;

public final class WebViewFeature {
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

    private WebViewFeature() {
    }

    public static boolean isFeatureSupported(String feature) {
        // Supported regardless of the installed WebView.
        return DOCUMENT_START_SCRIPT.equals(feature) || WEB_MESSAGE_LISTENER.equals(feature);
    }
}
