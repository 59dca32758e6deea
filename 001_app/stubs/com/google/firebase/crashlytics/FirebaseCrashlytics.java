// Stand-in for Firebase Crashlytics (needs a configured FirebaseApp): records nothing.
package com.google.firebase.crashlytics;

/**
 * Every method has an empty body, so logged messages, recorded exceptions and custom keys are all
 * dropped.
 */
public class FirebaseCrashlytics {
    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
    }

    public void recordException(Throwable throwable) {
    }

    public void setCustomKey(String key, String value) {
    }

    public void setCustomKey(String key, int value) {
    }
}
