package messages;

import com.zennotor.igneous.jdt.response.MethodType;

import java.util.List;

import zallevia.ResponseMethod;

/**
 * The params of a publishDiagnostics notification: the document and its diagnostics as sent.
 */
public class DiagnosticsMessage extends ResponseMethod {

    public String uri;
    public List<Object> diagnostics;

    public DiagnosticsMessage() {
        super(MethodType.PUBLISH_DIAGNOSTICS);
    }
}
