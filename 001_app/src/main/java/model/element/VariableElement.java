/*
 * Variable element that adds a constant value to Element2.
 */
package model.element;

public interface VariableElement extends Element2 {

    @Override
    Name getSimpleName();

    Object getConstantValue();
}
