package app.breadcrumbs;

import app.logging.InternalLogger;

/**
 * Registers nothing: the listener is dropped and only a log line is written.
 */
public class LoggingBreadcrumbRegistrar implements BreadcrumbRegistrar {

  @Override
  public void register(BreadcrumbListener crashlyticsOriginEventListener) {
		InternalLogger.getDefault().log("Could not register handler for breadcrumbs events.");
  }
}
