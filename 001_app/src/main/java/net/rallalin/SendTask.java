/*
 * Publishes a payload only when it differs from the one the TaskSource already holds. The
 * background step compares, stores and serializes the payload. Then, on the main thread, the
 * string is recorded as a metric for every registered view whose name is in tags, before the
 * listener is told.
 */
package net.rallalin;

import android.text.TextUtils;

import tracking.TrackedView;

import registry.ViewRegistry;

import viewutils.BoundsJson;

import java.util.HashSet;

import org.json.JSONObject;

public class SendTask extends MetricTask {

    public SendTask(TaskSource input, HashSet<String> tags, JSONObject payload, long startTime) {
        super(input, tags, payload, startTime);
    }

    @Override
    public void deliverResult(String result) {
        if (!TextUtils.isEmpty(result)) {
            sendMetrics(result);
        }
        super.deliverResult(result);
    }

    public String runTask(Object... params) {
        if (BoundsJson.isSame(payload, input.getPayload())) {
            // A null result makes deliverResult skip sendMetrics, while the listener is still
            // notified.
            return null;
        }
        input.setPayload(payload);
        return payload.toString();
    }

    @Override
    public Object doInBackground(Object[] params) {
        return runTask(params);
    }

    public final void sendMetrics(String data) {
        ViewRegistry instance = ViewRegistry.getInstance();
        if (instance != null) {
            for (TrackedView trackedView : instance.getViews()) {
                if (tags.contains(trackedView.getName())) {
                    trackedView.getRecorder().recordMetric(data, startTime);
                }
            }
        }
    }

    @Override
    public void onPostExecute(Object o) {
        deliverResult((String) o);
    }

}
