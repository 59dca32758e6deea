/*
 * Params of a rename request: the document and position go to the superclass, plus the name the
 * symbol is to take.
 */
package rename;

import app.lsp.TextDocumentParams;

import com.zennotor.igneous.jdt.model.Position;

import documents.TextDocumentIdentifier;

public class RenameParams extends TextDocumentParams {

    public String newName;

    public RenameParams(TextDocumentIdentifier textDocument, Position position, String newName) {
        super(textDocument, position);
        this.newName = newName;
    }
}
