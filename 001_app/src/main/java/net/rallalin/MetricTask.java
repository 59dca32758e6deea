/*
 * Holds the view-name tags, JSON payload and start time shared by SendTask and TraceTask. The tags
 * set is copied, so the caller's later edits don't reach the task.
 */
package net.rallalin;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class MetricTask extends CallbackTask {

    public final HashSet<String> tags;

    public final JSONObject payload;

    public final long startTime;

    public MetricTask(CallbackTask.TaskSource input, HashSet<String> tags, JSONObject payload, long startTime) {
        super(input);
        this.tags = new HashSet<>(tags);
        this.payload = payload;
        this.startTime = startTime;
    }


}
