package app.installations;

import com.google.android.gms.tasks.Task;

import com.google.firebase.installations.InstallationTokenResult;

/**
 * Implementations supply both the ID and the auth token as Task results.
 */
public interface InstallationIdClient {
    Task<String> getId();

    Task<InstallationTokenResult> getAuthToken(boolean forceRefresh);
}
