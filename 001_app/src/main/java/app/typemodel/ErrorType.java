/*
 * Subtype of DeclaredType that adds no members of its own.
 */
package app.typemodel;

public interface ErrorType extends DeclaredType {}
