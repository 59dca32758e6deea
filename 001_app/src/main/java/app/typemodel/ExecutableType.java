/*
 * Marker subtype of TypeMirror; it declares no members of its own.
 */
package app.typemodel;

public interface ExecutableType extends TypeMirror {
}
