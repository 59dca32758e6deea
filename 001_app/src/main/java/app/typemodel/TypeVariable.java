/*
 * Marker subtype of TypeMirror that declares no members itself.
 */
package app.typemodel;

public interface TypeVariable extends TypeMirror {
}
