/*
 * Parameters of a language server didChange notification: the document's URI with its new version,
 * and the edits that bring the text to that version.
 */
package didchange;

import documents.VersionedTextDocumentIdentifier;

import java.util.List;

public class DidChangeTextDocumentParams {

    public VersionedTextDocumentIdentifier textDocument;
    public List<TextDocumentContentChangeEvent> contentChanges;

    public DidChangeTextDocumentParams(VersionedTextDocumentIdentifier textDocument, List<TextDocumentContentChangeEvent> contentChanges) {
        this.textDocument = textDocument;
        this.contentChanges = contentChanges;
    }
}
