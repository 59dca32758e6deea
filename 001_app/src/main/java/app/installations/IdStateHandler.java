package app.installations;

import com.google.firebase.installations.local.b_2;

import h4.h_2;

public class IdStateHandler implements StateListener {

    public final h_2<String> idTask;

    public IdStateHandler(h_2<String> idTask) {
        this.idTask = idTask;
    }

    @Override
    public boolean onException(Exception e) {
        return false;
    }

    /**
     * Completes idTask with d() when any of l(), k() or i() holds, and reports the state as
     * handled.
     */
    @Override
    public boolean onStateReceived(b_2 newState) {
        if (newState.l() || newState.k() || newState.i()) {
            idTask.e(newState.d());
            return true;
        }
        return false;
    }
}
