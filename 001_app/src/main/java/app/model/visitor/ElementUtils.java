package app.model.visitor;

import java.util.List;

import model.element.Element2;
import model.element.Name;
import model.element.PackageElement;
import model.element.TypeElement;
import model.element.TypeHolder;

public interface ElementUtils {

    Name getElementByName(CharSequence canonicalTypeName);

    TypeElement getTypeByName(CharSequence name);

    Name asElement(TypeElement typeElement);

    PackageElement getEnclosedType(Element2 element);

    String describe(Object object);

    List<? extends TypeHolder> getAnnotationMirrors(Element2 target);

    String getQualifiedName(Element2 element);

}
