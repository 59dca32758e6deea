package locale;

import android.content.Context;

/**
 * Stand-in for Play Feature Delivery's SplitInstallHelper.updateAppInfo, which no served package
 * holds. It refreshes a context so the language and native parts of newly installed modules are
 * seen; here every module ships inside the base APK, so there is nothing to refresh.
 */
public class LocaleHelper {

    public static void apply(Context context) {
    }
}
