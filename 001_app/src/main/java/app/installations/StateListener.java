/*
 * Listener for installation state entries and exceptions; each callback returns a boolean.
 */
package app.installations;

import com.google.firebase.installations.local.PersistedInstallationEntry;

public interface StateListener {
    boolean onException(Exception e);

    boolean onStateReceived(PersistedInstallationEntry p0);
}
