package app.process;

import app.io.LocalizedStrings;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.Logger;

/**
 * Starts child JVMs: the command lines hold the VM options, the main class and its arguments, and
 * the java binary the setup installed under filesDir goes in front of them.
 */
public class ProcessFactory {

    public static final Pattern PID = Pattern.compile("pid=(\\d+)");

    /**
     * Null when the process can't be started.
     */
    public static Process start(String[] args) {
        String[] command = new String[args.length + 1];
        command[0] = LocalizedStrings.filesDir + BaseActivity.appContext.getString(R.string.compiler_java_path);
        System.arraycopy(args, 0, command, 1, args.length);
        try {
            return new ProcessBuilder(command).start();
        } catch (IOException e) {
            Logger.getInstance().recordException(e);
            return null;
        }
    }

    public static Process exec(String[] args) {
        return start(args);
    }

    /**
     * Reads the pid from a Process's toString, e.g. "Process[pid=1234, ...]"; -1 if it has none.
     */
    public static int parsePid(String processString) {
        Matcher m = PID.matcher(processString);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    public static int getPid(String processString) {
        return parsePid(processString);
    }

    /**
     * Keeps letters, digits, '_', '-' and '.'; every other character becomes '_'.
     */
    public static String normalizeName(String name) {
        return name.replaceAll("[^A-Za-z0-9_.-]", "_");
    }
}
