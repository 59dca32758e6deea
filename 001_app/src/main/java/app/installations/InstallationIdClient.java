package app.installations;

import com.google.firebase.installations.d_2;

import h4.g_2;

/**
 * Implementations supply both the ID and the auth token as g_2 results.
 */
public interface InstallationIdClient {
    g_2<String> getId();

    g_2<d_2> getAuthToken(boolean forceRefresh);
}
