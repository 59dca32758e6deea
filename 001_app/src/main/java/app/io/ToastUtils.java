/*
 * showToast has an empty body, so it displays nothing.
 */
package app.io;

import android.content.Context;

public class ToastUtils {
    public static void showToast(Context context, CharSequence message, int toastTimeLong) {

    }
}
