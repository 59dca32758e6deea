/*
 * Static setup state for the JDK. init creates one ServiceClient and detects the CPU ABI once, and
 * every other method relies on that. The two architecture flags chosen by detectArch decide which
 * JDK name and run mode string are used. submitList and execute send work through the shared
 * client and deliver results to callbacks, so init must run before them, or client is null.
 */
package app.setup;

import android.content.Context;
import android.os.Build;

import app.callback.ErrorCallback;
import app.callback.ResultCallback;
import app.client.ClientFactory;
import app.client.RequestConfig;
import app.client.ServiceClient;
import app.io.LocalizedStrings;
import logging.Logger;
import settings.Prefs;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;

import java.util.List;

public class JdkSetup {
    public static boolean genericArch;
    public static boolean isArm;
    public static ServiceClient client;

    /**
     * The null check makes repeated calls a no-op; detectArch runs only on the first call.
     */
    public static void init(Context context) {
        if (client == null) {
            client = ClientFactory.create(context);
            detectArch();
        }
    }

    public static boolean isGenericArch() {
        return genericArch;
    }

    /**
     * genericArch is checked before isArm, so it wins if both are set.
     */
    public static String getJdkName() {
        if (genericArch) {
            return BaseActivity.appContext.getString(R.string.misc_jdk) + LocalizedStrings.underscore + BaseActivity.appContext.getString(R.string.arch_armeabi);
        } else if (isArm) {
            return BaseActivity.appContext.getString(R.string.misc_jdk) + LocalizedStrings.underscore + BaseActivity.appContext.getString(R.string.arch_armeabi_v7);
        } else {
            return BaseActivity.appContext.getString(R.string.misc_jdk);
        }
    }

    public static String getVmName() {
        if (isArm) {
            return BaseActivity.appContext.getString(R.string.module_hotspot_vm);
        } else if (genericArch) {
            return BaseActivity.appContext.getString(R.string.module_hotspot_vm);
        } else {
            return BaseActivity.appContext.getString(R.string.module_hotspot_vm);
        }
    }

    /**
     * Returns the server word for generic architectures and the client word for all others.
     */
    public static String getRunMode() {
        if (genericArch) {
            return BaseActivity.appContext.getString(R.string.word_server);
        } else {
            return BaseActivity.appContext.getString(R.string.word_client);
        }
    }

    /**
     * On success, the boolean preference named prefJdkInstalled is set to true; on error, the
     * exception goes to Logger.recordException.
     */
    public static void submitList(List<String> jars, String prefJdkInstalled) {
        client.submit(jars)
                .onError(Logger.getInstance()::recordException)
                .onSuccess(output -> setFlag(prefJdkInstalled, output));
    }

    /**
     * The result is ignored, and apply writes the preference asynchronously.
     */
    public static void setFlag(String flagName, Void result) {
        Prefs.getPreferences().edit().putBoolean(flagName, true).apply();
    }

    /**
     * Each argument is added to the request in the order given.
     */
    public static void execute(ResultCallback<Integer> callback, ErrorCallback error, String... args) {
        RequestConfig.Builder builder = RequestConfig.builder();
        for (String arg: args) {
            builder.addArgument(arg);
        }
        RequestConfig config = builder.build();

        client.execute(config)
                .onSuccess(callback)
                .onError(error);
    }

    /**
     * Before Lollipop, only CPU_ABI and CPU_ABI2 are checked; null entries are skipped. The first
     * ABI that matches the x86 group sets genericArch, and otherwise the first that matches an ARM
     * group sets isArm. Both flags are overwritten on each pass, so a non-matching ABI leaves them
     * false. If nothing matches, genericArch becomes true.
     */
    public static void detectArch() {
        String[] abis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis = Build.SUPPORTED_ABIS;
        } else {
            abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        }

        for (String abi: abis) {
            if (abi == null) continue;
            genericArch = abi.contains(BaseActivity.appContext.getString(R.string.arch_x86))
                    || abi.contains(BaseActivity.appContext.getString(R.string.arch_x86_64));
            if (genericArch) return;

            isArm = abi.contains(BaseActivity.appContext.getString(R.string.arch_armeabi_v8))
                    || abi.contains(BaseActivity.appContext.getString(R.string.arch_armeabi_v7))
                    || abi.contains(BaseActivity.appContext.getString(R.string.arch_armeabi_v7_2));
            if (isArm) return;
        }

        // Neither x86 nor a known ARM variant was found
        if (!isArm) genericArch = true;
    }

}
