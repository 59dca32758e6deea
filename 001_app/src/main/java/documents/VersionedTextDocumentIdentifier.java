/*
 * A document URI together with the version number of its text.
 */
package documents;

public class VersionedTextDocumentIdentifier extends TextDocumentIdentifier {

    public int version;

    public VersionedTextDocumentIdentifier(String uri, int version) {
        super(uri);
        this.version = version;
    }
}
