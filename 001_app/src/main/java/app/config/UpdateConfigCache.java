/*
 * Holds update settings in a map that gets its defaults on the first query; only assetOnlyUpdates
 * is read, and a missing or non-Boolean value reads as false.
 */
package app.config;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Cache of update settings. */
public final class UpdateConfigCache {
  public final Map values = new HashMap();
  public final AtomicBoolean initialized = new AtomicBoolean(false);

  public final synchronized boolean isAssetOnlyUpdates(String key) {
    // getAndSet loads the defaults once, and synchronized keeps other callers out until they are
    // stored.
    if (!initialized.getAndSet(true)) {
      initDefaults();
    }
    Object value = values.get("assetOnlyUpdates");
    return (value instanceof Boolean) ? (boolean) value : false;
  }

  public final synchronized void initDefaults() {
    values.put("assetOnlyUpdates", false);
  }
}
