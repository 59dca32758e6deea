/*
 * TypeMirror subtype with an empty body, adding nothing to it.
 */
package app.typemodel;

public interface NoType extends TypeMirror{}
