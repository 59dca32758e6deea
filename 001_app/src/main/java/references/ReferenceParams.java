/*
 * Params of a references request: the document and position go to the superclass, plus the context
 * choosing whether declarations are included.
 */
package references;

import app.lsp.TextDocumentParams;

import com.zennotor.igneous.jdt.model.Position;

import documents.TextDocumentIdentifier;

public class ReferenceParams extends TextDocumentParams {

    public ReferenceContext context;

    public ReferenceParams(ReferenceContext context, TextDocumentIdentifier textDocument, Position position) {
        super(textDocument, position);
        this.context = context;
    }
}
