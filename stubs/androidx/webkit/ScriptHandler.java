// Stand-in for androidx.webkit (not served as a build artefact): only the members the project calls.
// Handle of a document-start script; remove() stops it running in later documents.
package androidx.webkit;

public interface ScriptHandler {
    void remove();
}
