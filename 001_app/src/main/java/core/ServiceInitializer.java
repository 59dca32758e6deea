package core;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;

import app.ui.MessageDialogs;

import com.zennotor.igneous.R;

/**
 * Tells the user once per run that a newer version is out: remote config sets latestVersionCode,
 * and init reads the installed version code to compare it with.
 */
public class ServiceInitializer {

    public static int latestVersionCode;
    public static int versionCode;
    public static boolean noticeShown;

    public static void init(Context context) {
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    public static boolean hasPendingNotice() {
        return !noticeShown && latestVersionCode > versionCode;
    }

    public static void showNotice(FragmentActivity activity) {
        noticeShown = true;
        MessageDialogs.showSimpleMessage(activity.getString(R.string.dialog_title_update),
                activity.getString(R.string.message_update_available), activity.getSupportFragmentManager());
    }
}
