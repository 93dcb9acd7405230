// Stand-in for androidx.webkit (not served as a build artefact): only the members the project calls.
// A string message posted by the page.
package androidx.webkit;

public class WebMessageCompat {
    public static final int TYPE_STRING = 0;
    public static final int TYPE_ARRAY_BUFFER = 1;

    private final String data;

    public WebMessageCompat(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public int getType() {
        // Always a string here.
        return TYPE_STRING;
    }
}
