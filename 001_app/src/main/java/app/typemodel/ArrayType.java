/*
 * Type mirror whose getComponentType returns the mirror of its elements.
 */
package app.typemodel;

public interface ArrayType extends TypeMirror {
    TypeMirror getComponentType();
}
