package app.installations;

import com.google.firebase.installations.local.b_2;

/**
 * Each callback returns true once the listener has handled the event.
 */
public interface StateListener {
    boolean onException(Exception e);

    boolean onStateReceived(b_2 p0);
}
