/*
 * Holds one completion suggestion as plain public fields, with its kind stored as a raw int and
 * turned into an enum on first request. toString lists every field and shows the resolved kind
 * rather than the raw number.
 */
package lsp.completion;

import app.command.Command;

import com.zennotor.igneous.jdt.model.TextEdit;
import com.zennotor.igneous.jdt.request.textDocument.completion.response.CompletionItemKind;

import java.util.List;

import zallevia.ResultMethod;

/**
 * Data class for a completion item.
 */
public class CompletionItem extends ResultMethod {

    public String label;

    public int kind;

    /**
     * Cache for the resolved kind, filled on the first getCompletionItemKind call, so a later
     * change to kind is not reflected once it is set.
     */
    private CompletionItemKind completionItemKind;

    public CompletionItemKind getCompletionItemKind() {

        if (completionItemKind == null) {

            // Resolution runs only while the cache is null, so if resolveCompletionItemKind
            // returns null, the lookup is repeated on the next call.
            completionItemKind = CompletionItemKind.resolveCompletionItemKind(kind);
        }

        return completionItemKind;
    }

    public String detail;

    public String documentation;

    public String sortText;

    public String filterText;

    public String insertText;

    public TextEdit textEdit;

    public List<TextEdit> additionalTextEdits;

    public Command command;

    public Object data; // any

    /**
     * Returns a string listing the fields.
     *
     * @return string containing the class's field&lt;label, value&gt;
     * mappings
     */
    @Override
    public String toString() {

        // Calling getCompletionItemKind here fills the kind cache as a side effect of printing.
        return "CompletionItem{"
                + "label='"
                + label
                + '\''
                + ", kind="
                + getCompletionItemKind()
                + ", detail='"
                + detail
                + '\''
                + ", documentation='"
                + documentation
                + '\''
                + ", sortText='"
                + sortText
                + '\''
                + ", filterText='"
                + filterText
                + '\''
                + ", insertText='"
                + insertText
                + '\''
                + ", textEdit="
                + textEdit
                + ", additionalTextEdits="
                + additionalTextEdits
                + ", command="
                + command
                + ", data="
                + data
                + '}';
    }
}
