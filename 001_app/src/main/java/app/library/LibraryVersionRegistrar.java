package app.library;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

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
  public static Component<?> constantComponent(String libraryName, String version) {
    // The version object is built at this call, so a null name or version fails here rather than
    // later in the container.
    return Component.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
  }

  /**
   * Creates a component that requires a {@link Context}.
   *
   * @param libraryName The name used to describe the library
   * @param versionResolver The resolver for the version of the library
   * @return A component that provides this library version
   */
  public static Component<?> contextComponent(final String libraryName,
      final VersionResolver<Context> versionResolver) {
    // Unlike constantComponent, the version is computed inside the factory lambda from the
    // container's Context each time that lambda runs.
    return Component.intoSetBuilder(LibraryVersion.class)
        .add(Dependency.required(Context.class))
        .factory(componentContainer ->
            resolveVersion(libraryName, versionResolver, componentContainer))
        .build();
  }

  /**
   * The resolver must not return null, or LibraryVersion.create throws NullPointerException.
   */
  public static LibraryVersion resolveVersion(
      final String libraryName,
      final VersionResolver<Context> versionResolver,
      final ComponentContainer componentContainer) {
    final Context applicationContext = componentContainer.get(Context.class);
    return LibraryVersion.create(libraryName, versionResolver.resolve(applicationContext));
  }
}
