/*
 * Parameters of a didOpen notification: the opened document with its whole text.
 */
package didopen;

import documents.TextDocumentItem;

public class DidOpenTextDocumentParams {

    public TextDocumentItem textDocument;

    public DidOpenTextDocumentParams(TextDocumentItem textDocument) {
        this.textDocument = textDocument;
    }
}
