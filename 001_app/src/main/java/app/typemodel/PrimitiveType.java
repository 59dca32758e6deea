/*
 * TypeMirror subtype declaring nothing beyond the inherited members.
 */
package app.typemodel;

public interface PrimitiveType extends TypeMirror {}
