package app.library;

/**
 * A class for getting the version string of an optional dependency.
 */
public final class VersionHelper {
  /**
   * Returns the version string of the dependency, or null if its class is
   * not available.
   */
  public static String getVersionString() {
    // Returns null instead of failing when KotlinVersion cannot be loaded at run time.
    try {
      return kotlin.KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError exception) {
      return null;
    }
  }
}
