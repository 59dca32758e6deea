/*
 * Clears the TaskSource payload on the background thread and yields null, so the listener is
 * simply notified.
 */
package net.rallalin;

public class SimpleTask extends CallbackTask {

    public SimpleTask(TaskSource input) {
        super(input);
    }

    public String runTask(Object... params) {
        input.setPayload(null);
        return null;
    }

    @Override
    public Object doInBackground(Object[] params) {
        return runTask(params);
    }

}
