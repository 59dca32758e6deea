/*
 * Runs CallbackTasks strictly one after another on a single-thread executor. enqueue makes the
 * queue each task's listener and starts the task when the queue is idle. Each completion arrives
 * from onPostExecute, clears current and starts the next pending task.
 */
package net.rallalin;

import java.util.ArrayDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskQueue implements CallbackTask.TaskCallback {

    public final ThreadPoolExecutor executor;

    public final ArrayDeque<CallbackTask> pending;
    public CallbackTask current;

    public TaskQueue() {
        this.current = null;
        this.pending = new ArrayDeque<>();
        LinkedBlockingQueue<Runnable> linkedBlockingQueue = new LinkedBlockingQueue<>();
        this.executor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, linkedBlockingQueue);
    }

    @Override
    public void onTaskComplete(CallbackTask finishedTask) {
        current = null;
        runNext();
    }

    public final void runNext() {
        current = pending.poll();
        if (current != null) {
            current.executeOn(executor);
        }
    }

    public void enqueue(CallbackTask sendTask) {
        sendTask.setListener(this);
        pending.add(sendTask);
        // current is non-null while a task runs, so a new task waits in pending until
        // onTaskComplete.
        if (current == null) {
            runNext();
        }
    }

}
