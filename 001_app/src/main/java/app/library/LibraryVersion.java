/*
 * A library name and version pair; create builds a LibraryVersionImpl, whose constructor throws
 * NullPointerException if either value is null.
 */
package app.library;

import com.google.auto.value.AutoValue;

import javax.annotation.Nonnull;

/**
 * A library name and version.
 */
@AutoValue
public abstract class LibraryVersion {
  public static LibraryVersion create(String libraryName, String version) {
    return new LibraryVersionImpl(libraryName, version);
  }

  @Nonnull
  public abstract String getLibraryName();

  @Nonnull
  public abstract String getVersion();
}
