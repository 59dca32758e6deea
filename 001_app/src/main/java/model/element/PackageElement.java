/*
 * Package element exposing its qualified name and whether it is unnamed.
 */
package model.element;

public interface PackageElement extends Element2 {

    Name getQualifiedName();

    boolean isUnnamed();
}
