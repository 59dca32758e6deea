/*
 * Unlike SendTask, always serializes its payload without comparing or storing it. On the main
 * thread it records that string as a trace, with startTime, on every registered view whose name is
 * among tags, then notifies the listener.
 */
package net.rallalin;

import tracking.TrackedView;

import registry.ViewRegistry;

import java.util.HashSet;

import org.json.JSONObject;

public class TraceTask extends MetricTask {

    public TraceTask(TaskSource input, HashSet<String> tags, JSONObject payload, long startTime) {
        super(input, tags, payload, startTime);
    }

    @Override
    public void deliverResult(String result) {
        // Runs before super.deliverResult so traces are recorded before the queue moves on to the
        // next task.
        recordTrace(result);
        super.deliverResult(result);
    }

    public String runTask(Object... params) {
        return payload.toString();
    }

    @Override
    public Object doInBackground(Object[] params) {
        return runTask(params);
    }

    public final void recordTrace(String data) {
        ViewRegistry instance = ViewRegistry.getInstance();
        if (instance != null) {
            for (TrackedView trackedView : instance.getViews()) {
                if (tags.contains(trackedView.getName())) {
                    trackedView.getRecorder().recordTrace(data, startTime);
                }
            }
        }
    }

    @Override
    public void onPostExecute(Object o) {
        deliverResult((String) o);
    }

}
