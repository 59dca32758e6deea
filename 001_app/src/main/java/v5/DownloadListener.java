package v5;

/**
 * Told of every state change of the module store's install sessions.
 */
public interface DownloadListener {

    void onStateUpdate(DownloadEvent event);
}
