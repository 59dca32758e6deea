/*
 * Classifies incoming JSON messages from the language server. A message with a method name is
 * matched against STATUS, LOG_MESSAGE and PUBLISH_DIAGNOSTICS, whose toString joins the parent
 * prefix, a slash and the method text. A message with no method name but with a result is RESULT
 * when the result is an object and RESULT_ARRAY when it is an array. Anything else is UNKNOWN.
 */
package com.zennotor.igneous.jdt.response;

import app.support.StringResources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum MethodType {

    UNKNOWN(null, null),

    RESULT(Parent.NONE, StringResources.jdtResult),
    RESULT_ARRAY(Parent.NONE, StringResources.jdtResultArray),

    STATUS(Parent.LANGUAGE, StringResources.jdtStatus),

    LOG_MESSAGE(Parent.WINDOW, StringResources.jdtLogMessage),

    PUBLISH_DIAGNOSTICS(Parent.TEXT_DOCUMENT, StringResources.jdtPublishDiagnostics);

    private final String text;
    private final Parent parent;

    MethodType(Parent parent, String text) {
        this.parent = parent;
        this.text = text;
    }

    public static MethodType resolveMethodType(JSONObject json) throws JSONException {

        if (json.has(StringResources.jdtMethod)) {
            String name = json.getString(StringResources.jdtMethod);
            if (name != null) {
                // Only these three constants are matched by name; RESULT, RESULT_ARRAY and UNKNOWN
                // are never returned for a message that carries a method name.
                if (name.equals(STATUS.toString())) {
                    return STATUS;
                } else if (name.equals(LOG_MESSAGE.toString())) {
                    return LOG_MESSAGE;
                } else if (name.equals(PUBLISH_DIAGNOSTICS.toString())) {
                    return PUBLISH_DIAGNOSTICS;
                }
            }
        } else if(json.has(StringResources.jdtResult)) {
            // A null result (JSONObject.NULL) is neither, and stays UNKNOWN.
            return json.get(StringResources.jdtResult) instanceof  JSONObject ? RESULT : json.get(StringResources.jdtResult) instanceof JSONArray ? RESULT_ARRAY : UNKNOWN;
        }

        return UNKNOWN;
    }

    @Override
    public String toString() {
        // A null parent or null text is appended as the word null, so UNKNOWN prints "null/null".
        return new StringBuilder()
                .append(parent == null ? null : parent.text)
                .append("/")
                .append(text)
                .toString();
    }

    /**
     * Parent supplies the prefix before the slash; both result kinds use NONE.
     */
    public enum Parent {
        NONE(StringResources.jdtEditCommand),
        LANGUAGE(StringResources.jdtLanguage),
        WINDOW(StringResources.jdtWindow),
        TEXT_DOCUMENT(StringResources.jdtTextDocument);

        private final String text;

        Parent(String text) {
            this.text = text;
        }
    }
}
