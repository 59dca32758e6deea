/*
 * Receives each JSON object read from a stream, and a signal when the stream ends.
 */
package app.pelranor;

import org.json.JSONObject;

public interface JsonMessageListener {
    void onMessage(JSONObject json);
    void onStreamEnd();
}
