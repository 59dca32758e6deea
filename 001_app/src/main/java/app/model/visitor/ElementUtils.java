/*
 * Declares lookups over javax.lang.model elements: a Name or TypeElement from a character
 * sequence, a Name for a type element, a PackageElement for an element, annotation mirrors,
 * qualified names, and a description string for any object.
 */
package app.model.visitor;

import java.util.List;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;
import javax.lang.model.element.Name;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;

public interface ElementUtils {

    Name getElementByName(CharSequence canonicalTypeName);

    TypeElement getTypeByName(CharSequence name);

    Name asElement(TypeElement typeElement);

    PackageElement getEnclosedType(Element element);

    String describe(Object object);

    List<? extends AnnotationMirror> getAnnotationMirrors(Element target);

    String getQualifiedName(Element element);

}
