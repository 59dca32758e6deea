package app.model.visitor;

import javax.lang.model.SourceVersion;

import model.element.Element2;
import model.element.ExecutableElement;
import model.element.TypeElement;
import model.element.TypeParameterElement;

/**
 * A simple visitor for iterating through the enclosed elements of an
 * element.  The {@code visitXXX} methods of this class scan the enclosed
 * elements of types and type parameters and the parameters of executable
 * elements, calling {@code scan} on each element; the result of the last
 * scan is returned.
 *
 *
 * @param <R> the return type of this visitor's methods.  Use {@link
 *            Void} for visitors that do not need to return results.
 * @param <P> the type of the additional parameter to this visitor's
 *            methods.  Use {@code Void} for visitors that do not need an
 *            additional parameter.
 */
@javax.annotation.processing.SupportedSourceVersion(SourceVersion.RELEASE_6)
public abstract class ElementScanner6<R, P> extends AbstractElementVisitor<R, P> {
    /**
     * The value returned by {@code scan} when there is nothing to scan.
     */
    public final R value;

    /**
     * Uses the given value for the return value.
     *
     * @param value  value to return when there is nothing to scan
     */
    public ElementScanner6(R value) {
        this.value = value;
    }

    /**
     * Iterates over the contents of a type element by calling {@code scan} on each enclosed element.
     * @param e  the element to scan
     * @param p  the visitor parameter
     * @return the result of scanning
     */
    @Override
    public R visitType(TypeElement e, P p) {
        return scan(e.getEnclosedElements(), p);
    }

    /**
     * Iterates over the enclosed elements of a type parameter element by calling {@code scan} on each of them.
     * @param e  the element to scan
     * @param p  the visitor parameter
     * @return the result of scanning
     */
    @Override
    public R visitTypeParameter(TypeParameterElement e, P p) {
        return scan(e.getEnclosedElements(), p);
    }

    /**
     * Iterates over the parameters of an executable element by calling {@code scan} on each parameter variable.
     * @param e  the element to scan
     * @param p  the visitor parameter
     * @return the result of scanning
     */
    @Override
    public R visitExecutable(ExecutableElement e, P p) {
        return scan(e.getParameters(), p);
    }

    /**
     * Scans a collection of elements.
     * @param iterable the elements to be scanned
     * @param p  the visitor parameter
     * @return the result of scanning
     */
    public final R scan(Iterable<? extends Element2> iterable, P p) {
        R r = value;
        for(Element2 element : iterable) {
            r = scan(element, p);
        }
        return r;
    }

    /**
     * Processes an element by calling {@code e.accept(this, p)}.
     * @param e  the element to process
     * @param p  the visitor parameter
     */
    public R scan(Element2 e, P p) {
        return e.accept(this, p);
    }

}
