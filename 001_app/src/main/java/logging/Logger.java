/*
 * Forwards log messages to a LogBackend, but only while enabled is true. Because enabled starts
 * false, nothing reaches the backend until setEnabled(true) is called. The shared instance is
 * created lazily with double-checked locking. The format variants build text with String.format in
 * Locale.ENGLISH. Every Throwable overload renders the stack trace into one string at error level.
 */
package logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

public class Logger {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built Logger to
     * other threads.
     */
    public static volatile Logger instance = null;
    public final LogBackend backend;
    public boolean enabled = false;

    public static Logger getInstance() {
        if (instance == null) {
            synchronized (Logger.class) {
            	// Checking again inside the lock stops two threads that both saw null from each
            	// creating a Logger.
            	if(instance == null) {
            		instance = new Logger();
            	}
            }
        }
        return instance;
    }

    public static Logger instance() {
        return getInstance();
    }

    public Logger() {
        this(null);
    }

    public Logger(LogBackend backend) {
        // A null backend falls back to the shared LogBackend, so backend is never null.
        this.backend = backend==null ? LogBackend.getInstance() : backend;
    }

    public void verbose(String x) {
    	if(enabled) backend.verbose(x);
    }

    public void verboseFormat(String x, Object ... args) {
    	// Formatting runs only when enabled, so disabled logging never builds the string, and a
    	// bad pattern throws only while enabled.
    	if(enabled) backend.verbose(String.format(Locale.ENGLISH,x, args));
    }

    public void debug(String x) {
    	if(enabled) backend.debug(x);
    }

    public void debugFormat(String x, Object ... args) {
    	if(enabled) backend.debug(String.format(Locale.ENGLISH,x, args));
    }

    public void warn(String x) {
    	if(enabled) backend.warn(x);
    }

    public void warnFormat(String x, Object ... args) {
    	if(enabled) backend.warn(String.format(Locale.ENGLISH,x, args));
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public void error(String x) {
        if(enabled) backend.error(x);
    }

    public void errorFormat(String x, Object ... args) {
        if(enabled) backend.error(String.format(Locale.ENGLISH,x, args));
    }

    /**
     * A breadcrumb; log, record and logEvent all go to verbose.
     */
    public void log(String x) {
        verbose(x);
    }

    public void record(String x) {
        verbose(x);
    }

    public void logEvent(String x) {
        verbose(x);
    }

    public void setFlag(String key, boolean value) {
        // Logs the flag as "key=value" at verbose level; for example, setFlag("sync", true) gives
        // "sync=true".
        verbose(key + "=" + value);
    }

    public void setFlag(String key, String value) {
        verbose(key + "=" + value);
    }

    public void setFlag(String key, int value) {
        verbose(key + "=" + value);
    }

    /**
     * The stack trace goes to error; every overload below that takes a Throwable does the same.
     */
    public void error(Throwable t) {
        if(enabled) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            backend.error(trace.toString());
        }
    }

    public void log(Throwable t) {
        error(t);
    }

    public void recordException(Throwable t) {
        error(t);
    }

    public void recordError(Throwable t) {
        error(t);
    }

    public void report(Throwable t) {
        error(t);
    }

    public void reportException(Throwable t) {
        error(t);
    }

    public void logException(Throwable t) {
        error(t);
    }

    public void logError(Throwable t) {
        error(t);
    }

}
