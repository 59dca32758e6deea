/*
 * Sends each message to DebugLog under the tag JDT and to the Logger singleton with a JDT: prefix.
 */
package app.support;

import app.io.DebugLog;

import logging.Logger;

/**
 * JDT Logger.
 */
public class JdtLogger {

  public static void log(String message) {
    DebugLog.logInfo("JDT", message);
    Logger.getInstance().log("JDT: " + message);
  }

}
