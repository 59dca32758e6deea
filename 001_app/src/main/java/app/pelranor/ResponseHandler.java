package app.pelranor;

import com.zennotor.igneous.jdt.response.ResultResponseKind;

import zallevia.ResponseMethod;

public interface ResponseHandler {
    /**
     * Called with each parsed message; kind is null when the message had no id.
     */
    void onResult(ResponseMethod response, ResultResponseKind kind);
}
