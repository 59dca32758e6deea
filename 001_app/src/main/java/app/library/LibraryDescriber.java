package app.library;

/**
 * A class to describe a set of libraries.
 */
public interface LibraryDescriber {
  /**
   * Describes the registered libraries.
   *
   * @return A {@link String} with the library names and versions.
   */
  public String describe();
}
