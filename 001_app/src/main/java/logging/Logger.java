package logging;

import java.util.Locale;

public class Logger {

    /**
     * Volatile, so a thread that sees the non-null field also sees a fully constructed Logger.
     */
    public static volatile Logger instance = null;
    public final LogBackend backend;
    /**
     * Off by default, so every method drops its message until setEnabled(true) is called.
     */
    public boolean enabled = false;

    /**
     * Double-checked locking: the lock is only taken while the instance is still unset.
     */
    public static Logger getInstance() {
        if (instance == null) {
            synchronized (Logger.class) {
            	if(instance == null) {
            		instance = new Logger();
            	}
            }
        }
        return instance;
    }

    public Logger() {
        this(null);
    }

    /**
     * A null backend falls back to the shared LogBackend instance.
     */
    public Logger(LogBackend backend) {
        this.backend = backend==null ? LogBackend.getInstance() : backend;
    }

    public void verbose(String x) {
    	if(enabled) backend.verbose(x);
    }

    public void verboseFormat(String x, Object ... args) {
    	// Formatting runs only when enabled, and Locale.ENGLISH keeps numbers formatted the same
    	// on every device.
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

}
