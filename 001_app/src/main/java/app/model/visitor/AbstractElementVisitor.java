package app.model.visitor;

import javax.lang.model.SourceVersion;
import javax.lang.model.element.UnknownElementException;

import model.element.Element2;
import model.element.ElementVisitor;

/**
 * A skeletal implementation of {@code ElementVisitor}. Visiting an element of an unknown
 * kind throws {@link UnknownElementException}.
 *
 *
 * @param <R> the return type of this visitor's methods.  Use {@link
 *            Void} for visitors that do not need to return results.
 * @param <P> the type of the additional parameter to this visitor's
 *            methods.  Use {@code Void} for visitors that do not need an
 *            additional parameter.
 */
@javax.annotation.processing.SupportedSourceVersion(SourceVersion.RELEASE_6)
public abstract class AbstractElementVisitor<R, P> implements ElementVisitor<R, P> {

    @Override
    public R visitElement(Element2 element, P parameter) {
        throw new UnknownElementException(element, parameter);
    }

    public final R acceptNull(Element2 element) {
        return element.accept(this, null);
    }

    public final R accept(Element2 element, P parameter) {
        return element.accept(this, parameter);
    }

}
