/*
 * Describes a type element: its qualified and simple names, nesting kind, enclosed elements, type
 * parameters, superclass and interfaces, with the types taken from app.typemodel.
 */
package model.element;

import app.typemodel.TypeMirror;

import java.util.List;

import javax.lang.model.element.NestingKind;

public interface TypeElement extends Element2, Parameterizable {

    Name getQualifiedName();

    @Override
    List<? extends Element2> getEnclosedElements();

    @Override
    Name getSimpleName();

    NestingKind getNestingKind();

    @Override
    List<? extends TypeParameterElement> getTypeParameters();

    List<? extends TypeMirror> getInterfaces();

    TypeMirror getSuperclass();
}
