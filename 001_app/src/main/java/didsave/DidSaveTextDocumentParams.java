/*
 * Parameters of a didSave notification, naming by URI the document that was saved.
 */
package didsave;

import documents.TextDocumentIdentifier;

public class DidSaveTextDocumentParams {

    public TextDocumentIdentifier textDocument;

    public DidSaveTextDocumentParams(TextDocumentIdentifier textDocument) {
        this.textDocument = textDocument;
    }
}
