/*
 * Rejects every breadcrumb listener: register only logs a failure message and keeps no reference
 * to it.
 */
package app.breadcrumbs;

import logging.Logger;

public class LoggingBreadcrumbRegistrar implements BreadcrumbRegistrar {

  @Override
  public void register(BreadcrumbListener crashlyticsOriginEventListener) {
		Logger.getInstance().log("Could not register handler for breadcrumbs events.");
  }
}
