package app.model.visitor;

import javax.lang.model.SourceVersion;

import model.element.Element2;
import model.element.ExecutableElement;
import model.element.PackageElement;
import model.element.TypeParameterElement;

/**
 * A visitor of elements whose {@code visitXXX} methods return a fixed
 * value through {@code defaultAction}.
 *
 *
 * @param <R> the return type of this visitor's methods.  Use {@link
 *            Void} for visitors that do not need to return results.
 * @param <P> the type of the additional parameter to this visitor's
 *            methods.  Use {@code Void} for visitors that do not need an
 *            additional parameter.
 */
@javax.annotation.processing.SupportedSourceVersion(SourceVersion.RELEASE_6)
public abstract class ConstantElementVisitor6<R, P> extends AbstractElementVisitor<R, P> {
    /**
     * The value returned by {@code defaultAction}.
     */
    public final R value;

    /**
     * Uses the given value for the return value.
     *
     * @param value  value to return from {@code visitXXX} methods
     */
    public ConstantElementVisitor6(R value) {
        this.value = value;
    }

    @Override
    public R visitTypeParameter(TypeParameterElement e, P p) {
        return defaultAction(e, p);
    }

    @Override
    public R visitExecutable(ExecutableElement e, P p) {
        return defaultAction(e, p);
    }

    @Override
    public R visitPackage(PackageElement e, P p) {
        return defaultAction(e, p);
    }

    public R defaultAction(Element2 e, P p) {
        return value;
    }

}
