/*
 * Element that declares type parameters; TypeElement and ExecutableElement both extend it.
 */
package model.element;

import java.util.List;

public interface Parameterizable extends Element2 {
    List<? extends TypeParameterElement> getTypeParameters();
}
