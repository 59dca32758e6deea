/*
 * Factory whose create builds a fresh UpdateConfigCache each call, reached through ConfigHolder's
 * shared instance.
 */
package app.config;

import app.factory.ObjectFactory;

public final class CacheProvider implements ObjectFactory {

  public static CacheProvider getProvider() {
    return ConfigHolder.getInstance();
  }

  @Override
  public final Object create() {
    return new UpdateConfigCache();
  }
}
