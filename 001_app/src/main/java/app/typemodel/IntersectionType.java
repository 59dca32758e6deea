/*
 * Marker subtype of TypeMirror with no further members declared.
 */
package app.typemodel;

public interface IntersectionType extends TypeMirror {
}
