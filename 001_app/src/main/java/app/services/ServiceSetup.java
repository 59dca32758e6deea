package app.services;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import io.sentry.Sentry;

/**
 * Starts the error reporting service. The DSN comes from the manifest's io.sentry.dsn meta-data,
 * where the Android SDK reads it too; without one the SDK stays off.
 */
public class ServiceSetup {

    public static void init(Context context) {
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        String dsn = metaData == null ? "" : metaData.getString("io.sentry.dsn", "");
        Sentry.init(options -> options.setDsn(dsn));
    }
}
