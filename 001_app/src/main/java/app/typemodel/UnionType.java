/*
 * Empty TypeMirror subtype; it adds no methods of its own.
 */
package app.typemodel;

public interface UnionType extends TypeMirror {
}
