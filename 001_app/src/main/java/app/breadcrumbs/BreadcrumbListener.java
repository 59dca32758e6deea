package app.breadcrumbs;

/** Callback class to be notified of breadcrumb log messages. */
public interface BreadcrumbListener {

  /**
   * Called for every breadcrumb message.
   *
   * @param eventName the breadcrumb message.
   */
  void onBreadcrumb(String eventName);
}
