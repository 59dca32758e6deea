/*
 * Logging hooks that take a class label and a method label; every body is empty, so calls record
 * nothing.
 */
package app.io;

public class DebugLog {

    public static void logInfo(String clazz, String method) {

    }

    public static void logVerbose(String clazz, String method) {

    }

    public static void logDebug(String clazz, String method) {

    }

    public static void logError(String clazz, String method) {

    }
}
