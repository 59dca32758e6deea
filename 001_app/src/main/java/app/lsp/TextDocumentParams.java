/*
 * Holds a text document identifier and a position within it, set by the constructor in public
 * fields.
 */
package app.lsp;

import com.zennotor.igneous.jdt.model.Position;

import documents.TextDocumentIdentifier;

public class TextDocumentParams {
    public TextDocumentIdentifier textDocument;
    public Position position;

    public TextDocumentParams(TextDocumentIdentifier textDocument, Position position) {
        this.textDocument = textDocument;
        this.position = position;
    }
}
