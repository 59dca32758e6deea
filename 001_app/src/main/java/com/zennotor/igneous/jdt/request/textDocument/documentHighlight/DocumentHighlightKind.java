/*
 * Highlight kinds with protocol codes 1 for Text, 2 for Read and 3 for Write;
 * resolveDocumentHighlightKind maps a code to its constant, or returns null for any other value.
 */
package com.zennotor.igneous.jdt.request.textDocument.documentHighlight;

public enum DocumentHighlightKind {

    Text(1),
    Read(2),
    Write(3);

    private final int kind;

    DocumentHighlightKind(int kind) {
        this.kind = kind;
    }

    public static DocumentHighlightKind resolveDocumentHighlightKind(int kind) {
        for (DocumentHighlightKind e : values()) {
            if (e.kind == kind) {
                return e;
            }
        }
        return null;
    }

}
