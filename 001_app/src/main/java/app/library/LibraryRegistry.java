package app.library;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A central place that holds library versions.
 */
public class LibraryRegistry {
  public final Set<LibraryVersion> libraries = new HashSet<>();

  public static volatile LibraryRegistry instance;

  /**
   * Creates the shared registry lazily. The second null check inside the lock stops two racing
   * threads from each creating an instance.
   */
  public static LibraryRegistry getInstance() {
    // Double-checked locking on a volatile field for thread safety.
    LibraryRegistry localRef = instance;
    if (localRef == null) {
      synchronized (LibraryRegistry.class) {
        localRef = instance;
        if (localRef == null) {
          instance = localRef = new LibraryRegistry();
        }
      }
    }
    return localRef;
  }

  /**
   * Returns a read-only view of the live set, so later additions show through it.
   */
  public Set<LibraryVersion> getLibraries() {
    synchronized (libraries) {
      return Collections.unmodifiableSet(libraries);
    }
  }
}
