/*
 * Builds a text description of library versions, as name/version pairs separated by spaces.
 * component registers a factory that needs the set of every LibraryVersion component, and create
 * turns that set into a fixed description string. describe() appends whatever LibraryRegistry
 * holds at the time of each call.
 */
package app.library;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

/**
 * Describes the names and versions of the registered libraries.
 */
public class LibraryInfo implements LibraryDescriber {
  public final String description;
  /**
   * Read again on every describe() call, so libraries added to the registry later still show up.
   */
  public final LibraryRegistry registry;

  public LibraryInfo(Set<LibraryVersion> versions, LibraryRegistry registry) {
    this.description = describe(versions);
    this.registry = registry;
  }

  public static Component<LibraryDescriber> component() {
    return Component.builder(LibraryDescriber.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(container -> LibraryInfo.create(container))
        .build();
  }

  public static LibraryDescriber create(ComponentContainer container) {
    Set<LibraryVersion> versions = container.setOf(LibraryVersion.class);
    return new LibraryInfo(versions, LibraryRegistry.getInstance());
  }

  /**
   * Each entry is written as name/version, with one space between entries and none at the end;
   * {A/1, B/2} gives "A/1 B/2". The order follows the set's iterator.
   */
  public static String describe(Set<LibraryVersion> versions) {
    StringBuilder info = new StringBuilder();

    for (Iterator<LibraryVersion> iterator = versions.iterator(); iterator.hasNext(); ) {
      LibraryVersion libraryVersion = iterator.next();

      info.append(libraryVersion.getLibraryName());
      info.append('/');
      info.append(libraryVersion.getVersion());
      if (iterator.hasNext()) {
        info.append(' ');
      }
    }

    return info.toString();
  }

  @Override
  public String describe() {
    final Set<LibraryVersion> libraryVersions = registry.getLibraries();
    // With an empty registry only the text built at construction is returned, so there is no
    // trailing space.
    if (libraryVersions.isEmpty()) {
      return description;
    } else {
      return description + " " + LibraryInfo.describe(registry.getLibraries());
    }
  }
}
