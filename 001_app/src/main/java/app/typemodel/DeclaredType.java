/*
 * Type mirror giving access to its Element2 through getElement.
 */
package app.typemodel;

import model.element.Element2;

public interface DeclaredType extends TypeMirror {

    Element2 getElement();
}
