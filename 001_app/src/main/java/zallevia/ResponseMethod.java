/*
 * Turns one JDT JSON message into a typed object chosen by MethodType.resolveMethodType. Result
 * messages become the caller's ResultMethod subclass, an ArrayMethod of them, or an ErrorResponse.
 * Status, log and diagnostics notifications are read from their params object. Anything else
 * yields null.
 */
package zallevia;

import com.google.gson.Gson;
import com.zennotor.igneous.jdt.model.LogMessageMethod;
import com.zennotor.igneous.jdt.response.MethodType;
import com.zennotor.igneous.jdt.response.ResultResponseKind;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.io.DebugLog;
import app.support.StringResources;

import messages.DiagnosticsMessage;
import protocol.ErrorResponse;
import messages.StatusMethod;

public class ResponseMethod
{
    public final MethodType methodType;

    public ResponseMethod(MethodType methodType)
    {
        this.methodType = methodType;
    }

    public static <T extends ResultMethod> ResponseMethod parseResponse(JSONObject result, Class<T> resultMethod, ResultResponseKind responseKind, int id) throws JSONException
    {
        Gson gson = new Gson();

        MethodType methodType = MethodType.resolveMethodType(result);

        ResponseMethod responseMethod = null;

        switch (methodType)
        {
            case UNKNOWN:
            case RESULT_ARRAY:
            case RESULT:
                // Result kinds need a target class, so a null resultMethod leads to a null return.
                if (resultMethod != null) {
                    if (responseKind != null)
                        DebugLog.logInfo("JDT", "Response: "+responseKind.name());

                    if (methodType == MethodType.RESULT) {
                        // Only the object under the jdtResult key is deserialized, and id takes
                        // the request id the caller passed.
                        T rm = gson.fromJson(result.getJSONObject(StringResources.jdtResult).toString(), resultMethod);
                        rm.id = id;

                        return rm;
                    } else if (methodType == MethodType.RESULT_ARRAY) {
                        // RESULT_ARRAY is resolved only for an array under the result key.
                        JSONArray row = (JSONArray) result.get(StringResources.jdtResult);

                        // Elements are deserialized one at a time in order, and their id fields
                        // are not set. A result array holding two objects gives two entries in
                        // results.
                        ArrayMethod<T> structuredUpdate = new ArrayMethod<>();

                        for (int p = 0; p < row.length(); p++) {

                            T rm = gson.fromJson(row.get(p).toString(), resultMethod);
                            structuredUpdate.results.add(rm);
                        }

                        return structuredUpdate;
                    }

                    // Reached only for UNKNOWN. If an error object is present, the whole message
                    // becomes an ErrorResponse, not just the error part; without one, null is
                    // returned.
                    JSONObject error = result.has("error") ? result.getJSONObject("error") : null;


                    if (error != null) {
                        return gson.fromJson(result.toString(), ErrorResponse.class);
                    }
                }
                break;
            case STATUS:
                // Notifications ignore resultMethod and responseKind.
                return gson.fromJson(result.getJSONObject(StringResources.jdtParams).toString(), StatusMethod.class);
            case LOG_MESSAGE:
                return gson.fromJson(result.getJSONObject(StringResources.jdtParams).toString(), LogMessageMethod.class);
            case PUBLISH_DIAGNOSTICS:
                return gson.fromJson(result.getJSONObject(StringResources.jdtParams).toString(), DiagnosticsMessage.class);

        }

        // Also reached for method types that have no case, which gives null.
        return responseMethod;
    }
}
