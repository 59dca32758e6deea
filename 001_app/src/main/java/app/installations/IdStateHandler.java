package app.installations;

import com.google.android.gms.tasks.TaskCompletionSource;

import com.google.firebase.installations.local.PersistedInstallationEntry;

public class IdStateHandler implements StateListener {

    public final TaskCompletionSource<String> idTask;

    public IdStateHandler(TaskCompletionSource<String> idTask) {
        this.idTask = idTask;
    }

    @Override
    public boolean onException(Exception e) {
        return false;
    }

    /**
     * Completes idTask with the installation id when the state is unregistered, registered or
     * errored, and reports the state as handled.
     */
    @Override
    public boolean onStateReceived(PersistedInstallationEntry newState) {
        if (newState.isUnregistered() || newState.isRegistered() || newState.isErrored()) {
            idTask.trySetResult(newState.getFirebaseInstallationId());
            return true;
        }
        return false;
    }
}
