/*
 * Element for type parameters; it adds no members to Element2.
 */
package model.element;

public interface TypeParameterElement extends Element2 {
}
