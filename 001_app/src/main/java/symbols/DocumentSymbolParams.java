/*
 * Params of a document symbol request, naming only the document to list.
 */
package symbols;

import documents.TextDocumentIdentifier;

public class DocumentSymbolParams {

    public TextDocumentIdentifier textDocument;

    public DocumentSymbolParams(TextDocumentIdentifier textDocument) {
        this.textDocument = textDocument;
    }
}
