package app.model.visitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.lang.model.element.ElementKind;

import model.element.Element2;
import model.element.ExecutableElement;
import model.element.VariableElement;

/**
 * Filters for selecting just the elements of interest from a
 * collection of elements.
 *
 *
 */
public class ElementFilter {

    /**
     * Returns a list of methods in {@code elements}.
     * @param elements the elements to filter
     * @return a list of methods in {@code elements}
     */
    public static
    List<ExecutableElement>
    methodsIn(Iterable<? extends Element2> elements) {
        return listFilter(elements, METHOD_KINDS, ExecutableElement.class);
    }

    /**
     * Returns a list of constructors in {@code elements}.
     * @param elements the elements to filter
     * @return a list of constructors in {@code elements}
     */
    public static
    List<ExecutableElement>
    constructorsIn(Iterable<? extends Element2> elements) {
        return listFilter(elements, CONSTRUCTOR_KINDS, ExecutableElement.class);
    }

    /**
     * Returns a list of fields in {@code elements}.
     * @param elements the elements to filter
     * @return a list of fields in {@code elements}
     */
    public static
    List<VariableElement>
    fieldsIn(Iterable<? extends Element2> elements) {
        return listFilter(elements, FIELD_KINDS, VariableElement.class);
    }

    public static final Set<ElementKind> CONSTRUCTOR_KINDS =
            Collections.unmodifiableSet(EnumSet.of(ElementKind.CONSTRUCTOR));

    public static final Set<ElementKind> METHOD_KINDS =
            Collections.unmodifiableSet(EnumSet.of(ElementKind.METHOD));

    public static final Set<ElementKind> FIELD_KINDS =
            Collections.unmodifiableSet(EnumSet.of(ElementKind.FIELD, ElementKind.ENUM_CONSTANT));

    private static final Set<ElementKind> TYPE_KINDS =
            Collections.unmodifiableSet(EnumSet.of(ElementKind.CLASS,
                    ElementKind.ENUM,
                    ElementKind.INTERFACE,
                    ElementKind.ANNOTATION_TYPE));

    private static final Set<ElementKind> PACKAGE_KIND =
            Collections.unmodifiableSet(EnumSet.of(ElementKind.PACKAGE));

    public static<E extends Element2> List<E>
    listFilter(Iterable<? extends Element2> elements,
               Set<ElementKind> kinds,
               Class<E> clazz) {
        List<E> list = new ArrayList<>();
        for(Element2 e : elements) {
            if (kinds.contains(e.getKind()))
                list.add(clazz.cast(e));
        }
        return list;
    }
}
