package lsp.completion;

import java.util.List;

import zallevia.ResultMethod;

/**
 * Data class for a completion list.
 */
public class CompletionList extends ResultMethod {

    /**
     * When true, items does not hold the full result set.
     */
    public boolean isIncomplete;

    public List<CompletionItem> items;

    /**
     * Returns a string listing the fields.
     *
     * @return string containing the class's field&lt;label, value&gt;
     * mappings
     */
    @Override
    public String toString() {

        // Printing items runs each CompletionItem's toString.
        return "CompletionList{"
                + "isIncomplete="
                + isIncomplete
                + ", items="
                + items
                + '}';
    }
}
