/*
 * Element interface that extends the standard javax element while narrowing return types to this
 * package's Element2, Name and TypeHolder, and that accepts this package's own visitor type.
 */
package model.element;

import app.typemodel.TypeMirror;

import java.util.List;
import java.util.Set;

import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;

/**
 * Common element information.
 */
public interface Element2 extends javax.lang.model.element.Element {

    List<? extends Element2> getEnclosedElements();

    Name getSimpleName();

    @Override
    boolean equals(Object object);

    Set<Modifier> getModifiers();

    ElementKind getKind();

    Element2 getEnclosingElement();

    <R, P> R accept(ElementVisitor<R, P> v, P p);

    TypeMirror asType();

    List<? extends TypeHolder> getAnnotationMirrors();
}
