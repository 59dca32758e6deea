package app.breadcrumbs;

/** Interface for components that allows listening for breadcrumb log messages. */
public interface BreadcrumbRegistrar {
  /**
   * Registers a callback class that will be called with breadcrumb events.
   *
   * @param crashlyticsOriginEventListener the callback handler for when breadcrumb events happen.
   */
  void register(BreadcrumbListener crashlyticsOriginEventListener);
}
