package app.library;

import android.content.Context;

import l6.d_2;
import l6.e_2;
import l6.r_2;

/**
 * Creates components that provide library version info.
 */
public class LibraryVersionRegistrar {

  /**
   * Converts a value, such as the application Context, into the version string of a library.
   */
  public interface VersionResolver<T> {
    /**
     * Resolves the version for the library.
     *
     * @param input The value the version is resolved from
     * @return The version as a String
     */
    String resolve(T input);
  }

  /**
   * Creates a component with a constant {@code version}.
   *
   * @param libraryName The name used to describe the library
   * @param version The version of the library
   * @return A component that provides this library version
   */
  public static d_2<?> constantComponent(String libraryName, String version) {
    // The version object is built at this call, so a null name or version fails here rather than
    // later in the container.
    return d_2.j(LibraryVersion.create(libraryName, version), LibraryVersion.class);
  }

  /**
   * Creates a component that requires a {@link Context}.
   *
   * @param libraryName The name used to describe the library
   * @param versionResolver The resolver for the version of the library
   * @return A component that provides this library version
   */
  public static d_2<?> contextComponent(final String libraryName,
      final VersionResolver<Context> versionResolver) {
    // Unlike constantComponent, the version is computed inside the factory lambda from the
    // container's Context each time that lambda runs.
    return d_2.k(LibraryVersion.class)
        .b(r_2.j(Context.class))
        .f(componentContainer ->
            resolveVersion(libraryName, versionResolver, componentContainer))
        .d();
  }

  /**
   * The resolver must not return null, or LibraryVersion.create throws NullPointerException.
   */
  public static LibraryVersion resolveVersion(
      final String libraryName,
      final VersionResolver<Context> versionResolver,
      final e_2 componentContainer) {
    final Context applicationContext = componentContainer.a(Context.class);
    return LibraryVersion.create(libraryName, versionResolver.resolve(applicationContext));
  }
}
