package bootstrap;

import android.content.Context;

/**
 * Stand-in for Play Feature Delivery's SplitCompat (install / installActivity), which no served
 * package holds. It makes the code and resources of installed feature modules reachable from a
 * context; here every module ships inside the base APK, so there is nothing to add and each call
 * only reports success.
 */
public class AppBootstrap {

    public static boolean install(Context context) {
        return true;
    }

    public static boolean init(Context context) {
        return install(context);
    }

    public static boolean attach(Context context) {
        return install(context);
    }

    public static boolean apply(Context context) {
        return install(context);
    }

    public static boolean prepare(Context context) {
        return install(context);
    }

    public static boolean ensureInitialized(Context context) {
        return install(context);
    }

    public static boolean reset(Context context) {
        return install(context);
    }
}
