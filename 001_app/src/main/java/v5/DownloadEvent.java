package v5;

/**
 * One state of a module store install session. Status: 1 pending, 2 downloading, 3 downloaded,
 * 4 installing, 5 installed, 6 failed (see the error code), 7 canceled, 8 needs the user's
 * confirmation, 9 canceling. Error codes: -1 too many sessions, -9 store service died, -10 not
 * enough storage.
 */
public class DownloadEvent {

    public final int sessionId;
    public final int status;
    public final int errorCode;
    public final long progress;
    public final long total;

    public DownloadEvent(int sessionId, int status, int errorCode, long progress, long total) {
        this.sessionId = sessionId;
        this.status = status;
        this.errorCode = errorCode;
        this.progress = progress;
        this.total = total;
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getStatus() {
        return status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** Bytes downloaded so far. */
    public long getProgress() {
        return progress;
    }

    /** Bytes to download in all. */
    public long getTotal() {
        return total;
    }
}
