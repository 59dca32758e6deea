/*
 * Highlight result holding a numeric kind code and a Range. getHighlightKind resolves the code
 * through DocumentHighlightKind once and caches the enum.
 */
package app.highlight;

import zallevia.ResultMethod;

import com.zennotor.igneous.jdt.model.Range;
import com.zennotor.igneous.jdt.request.textDocument.documentHighlight.DocumentHighlightKind;

public class DocumentHighlight extends ResultMethod {
    public int kind;
    public Range range;

    private DocumentHighlightKind documentHighlightKind;

    public DocumentHighlightKind getHighlightKind() {
        // Resolved on the first call only, so a later change to kind is not reflected.
        if (documentHighlightKind == null) {
            documentHighlightKind = DocumentHighlightKind.resolveDocumentHighlightKind(kind);
        }
        return documentHighlightKind;
    }

    @Override
    public String toString() {
        return "DocumentHighlight{" +
                "range=" + range +
                ", kind=" + getHighlightKind().name() +
                '}';
    }
}
