package app.client;

import android.app.Activity;
import android.content.IntentSender;

import java.util.List;
import java.util.Set;

import v5.DownloadEvent;
import v5.DownloadListener;

/**
 * The module store: installs the app's feature modules on request and tells its listeners how
 * each install session goes. Results and events arrive on the main thread.
 */
public interface ServiceClient {

    /** Names of the modules installed now. */
    Set<String> getInstalledModules();

    void registerListener(DownloadListener listener);

    void unregisterListener(DownloadListener listener);

    /** Starts installing the request's modules; the result is the new session's id. */
    ClientTask<Integer> execute(RequestConfig config);

    /** Asks for the modules to be uninstalled later. */
    ClientTask<Void> submit(List<String> moduleNames);

    void cancelSession(int sessionId);

    /** Shows the confirmation a session in status 8 waits for; false when there is none. */
    boolean startConfirmation(DownloadEvent event, Activity activity, int requestCode) throws IntentSender.SendIntentException;
}
