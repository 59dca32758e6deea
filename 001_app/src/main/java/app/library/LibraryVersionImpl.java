/*
 * Immutable name and version pair. It rejects nulls, compares equal to any LibraryVersion with
 * equal name and version, and hashes both fields.
 */
package app.library;

import javax.annotation.Nonnull;

public final class LibraryVersionImpl extends LibraryVersion {
  public final String libraryName;
  public final String version;

  public LibraryVersionImpl(String libraryName, String version) {
    // The null checks make both fields non-null, so equals and hashCode can dereference them
    // without further checks.
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.libraryName = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.version = version;
  }

  @Override
  @Nonnull
  public String getLibraryName() {
    return libraryName;
  }

  @Override
  @Nonnull
  public String getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The test is against the abstract type and goes through its getters, so any LibraryVersion
    // subclass with the same strings compares equal.
    if (o instanceof LibraryVersion) {
      LibraryVersion that = (LibraryVersion) o;
      return (this.libraryName.equals(that.getLibraryName()))
          && (this.version.equals(that.getVersion()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Gives ((1000003 ^ nameHash) * 1000003) ^ versionHash in wrapping int arithmetic; if both
    // field hashes were 0, the product wraps to -721379959.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= libraryName.hashCode();
    h$ *= 1000003;
    h$ ^= version.hashCode();
    return h$;
  }

  @Override
  public String toString() {
    return "LibraryVersion{"
        + "libraryName=" + libraryName + ", "
        + "version=" + version
        + "}";
  }

}
