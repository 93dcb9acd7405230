// Stand-in for androidx.webkit.WebViewCompat (androidx.webkit is not served as a build artefact):
// only the members the project calls, answered by the platform's own WebView API.
package androidx.webkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

public final class WebViewCompat {
    private WebViewCompat() {
    }

    /** The package of the WebView implementation in use, or null when none is loaded. */
    public static PackageInfo getCurrentWebViewPackage(Context context) {
        return WebView.getCurrentWebViewPackage();
    }
}
