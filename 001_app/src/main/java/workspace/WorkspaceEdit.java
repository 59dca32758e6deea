package workspace;

import com.zennotor.igneous.jdt.model.TextEdit;

import java.util.List;
import java.util.Map;

import zallevia.ResultMethod;

/**
 * The edits of a rename, keyed by document URI.
 */
public class WorkspaceEdit extends ResultMethod {

    public Map<String, List<TextEdit>> changes;
}
