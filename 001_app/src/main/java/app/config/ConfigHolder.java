/*
 * Holds the single CacheProvider that CacheProvider.getProvider returns to every caller.
 */
package app.config;

public final class ConfigHolder {
  public static final CacheProvider instance = new CacheProvider();

  public static CacheProvider getInstance() {
    return instance;
  }
}
