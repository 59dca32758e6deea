/*
 * Describes a method-like element: its parameters, return type, type parameters, thrown types,
 * varargs flag and a default value typed as Marker.
 */
package model.element;

import app.typemodel.TypeMirror;

import java.util.List;

public interface ExecutableElement extends Element2, Parameterizable {

    @Override
    Name getSimpleName();

    List<? extends VariableElement> getParameters();

    TypeMirror getReturnType();

    @Override
    List<? extends TypeParameterElement> getTypeParameters();

    Marker getDefaultValue();

    boolean isVarArgs();

    List<? extends TypeMirror> getThrownTypes();
}
