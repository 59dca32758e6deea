/*
 * Type mirror that exposes its extends bound as a TypeMirror.
 */
package app.typemodel;

public interface WildcardType extends TypeMirror {
    TypeMirror getExtendsBound();
}
