package diagnostics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import messages.DiagnosticsMessage;

/**
 * The diagnostics the language server published for documents that have any.
 */
public class DiagnosticsRegistry {

    public static final List<DiagnosticsMessage> entries = Collections.synchronizedList(new ArrayList<>());
}
