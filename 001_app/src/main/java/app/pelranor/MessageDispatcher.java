/*
 * Parses each incoming JSON object into a ResponseMethod, logging both input and result, and
 * passes it with its response kind to one ResponseHandler.
 */
package app.pelranor;

import com.zennotor.igneous.jdt.response.ResultResponseKind;

import zallevia.ResponseMethod;

import app.support.JdtLogger;

import org.json.JSONException;
import org.json.JSONObject;

import static app.support.StringResources.jdtId;

public class MessageDispatcher {

    public final ResponseHandler handler;

    public MessageDispatcher(ResponseHandler handler) {
        this.handler = handler;
    }

    public void dispatch(JSONObject json) throws JSONException {
        JdtLogger.log(json.toString());
        // Without an id the message is parsed with no class and no kind; with one, the id's
        // ResultResponseKind supplies both.
        int requestId = json.has(jdtId) ? json.getInt(jdtId) : -1;
        Class cls = null;
        ResultResponseKind kind = null;
        if (requestId != -1) {
            kind = ResultResponseKind.resolveResultResponseKind(requestId);
            cls = kind.cls;
        }
        ResponseMethod response = ResponseMethod.parseResponse(json, cls, kind, requestId);
        JdtLogger.log(response + "\n");
        handler.onResult(response, kind);
    }
}
