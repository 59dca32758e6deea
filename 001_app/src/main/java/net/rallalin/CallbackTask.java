/*
 * Base for background jobs that read and write a shared TaskSource payload and report completion
 * to one TaskCallback. Subclasses compute a String in doInBackground, and onPostExecute hands it
 * to deliverResult. SendTask and TraceTask extend deliverResult and then call up, so the listener
 * is notified last.
 */
package net.rallalin;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public abstract class CallbackTask extends AsyncTask {

    public final TaskSource input;

    public TaskCallback listener;

    public CallbackTask(TaskSource input) {
        this.input = input;
    }

    public void setListener(TaskCallback listener) {
        this.listener = listener;
    }

    public void deliverResult(String result) {
        if (listener != null) {
            // Passes the task itself, not the result string.
            listener.onTaskComplete(this);
        }
    }

    public void executeOn(ThreadPoolExecutor executor) {
        executeOnExecutor(executor);
    }

    @Override
    public void onPostExecute(Object o) {
        deliverResult((String) o);
    }

    public interface TaskCallback {

        public void onTaskComplete(CallbackTask finishedTask);

    }

    public interface TaskSource {

        public JSONObject getPayload();

        public void setPayload(JSONObject jsonObject);

    }

}
