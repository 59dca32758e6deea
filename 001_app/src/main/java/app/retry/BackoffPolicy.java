package app.retry;

import com.google.firebase.installations.Utils;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

public class BackoffPolicy {

    /**
     * Shared clock; every deadline in this class is on its currentTimeInMillis scale.
     */
    public final Utils timeSource = Utils.getInstance();

    public int failureCount;
    /**
     * Deadline in milliseconds. canRetry ignores it while failureCount is 0, so reset does not
     * need to clear it.
     */
    public long retryAfter;

    public static final long defaultDelay = TimeUnit.HOURS.toMillis(24);
    /**
     * 1,800,000 ms. It caps only the exponential path, never defaultDelay (86,400,000 ms).
     */
    public static final long maxDelay = TimeUnit.MINUTES.toMillis(30);

    // Statuses after which the failure count is cleared.
    public static boolean isSuccessStatus(int status) {
        // The 2xx range is 200 to 299, since HTTP_MULT_CHOICE is 300.
        return (status >= HttpURLConnection.HTTP_OK && status < HttpURLConnection.HTTP_MULT_CHOICE)
                || status == HttpURLConnection.HTTP_UNAUTHORIZED
                || status == HttpURLConnection.HTTP_NOT_FOUND;
    }

    // Rate limiting and server errors back off exponentially; other failures wait defaultDelay.
    public static boolean isRetryableStatus(int status) {
        // 429, or any status from 500 to 599.
        return status == 429 || (status >= HttpURLConnection.HTTP_INTERNAL_ERROR && status < 600);
    }

    public final synchronized void reset() {
        this.failureCount = 0;
    }

    public synchronized boolean canRetry() {
        // Strictly after the deadline; at exactly retryAfter this is still false.
        return this.failureCount == 0 || this.timeSource.currentTimeInMillis() > this.retryAfter;
    }

    public synchronized void recordResult(int status) {
        if (isSuccessStatus(status)) {
            this.reset();
            return;
        }

        // Incremented before nextDelay so the exponent counts this failure: the first failure
        // gives 2^1.
        this.failureCount++;
        long delay = this.nextDelay(status);
        this.retryAfter = this.timeSource.currentTimeInMillis() + delay;
    }

    public final synchronized long nextDelay(int status) {
        if (!isRetryableStatus(status)) {
            return defaultDelay;
        }

        // In milliseconds: three failures give 8 plus the random delay, never above maxDelay.
        double backoff = Math.pow(2, this.failureCount) + this.timeSource.getRandomDelayForSyncPrevention();
        return (long) Math.min(backoff, maxDelay);
    }
}
