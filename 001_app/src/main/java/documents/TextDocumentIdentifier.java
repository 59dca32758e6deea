/*
 * Names a document by its URI in language server messages.
 */
package documents;

public class TextDocumentIdentifier {

    public String uri;

    public TextDocumentIdentifier(String uri) {
        this.uri = uri;
    }
}
