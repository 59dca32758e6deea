/*
 * Parameters of a didClose notification, naming by URI the document the client has closed.
 */
package didclose;

import documents.TextDocumentIdentifier;

public class DidCloseTextDocumentParams {

    public TextDocumentIdentifier textDocument;

    public DidCloseTextDocumentParams(TextDocumentIdentifier textDocument) {
        this.textDocument = textDocument;
    }
}
