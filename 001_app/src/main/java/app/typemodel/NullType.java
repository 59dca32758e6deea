/*
 * Empty TypeMirror subtype; all its members come from TypeMirror.
 */
package app.typemodel;

public interface NullType extends TypeMirror{}
