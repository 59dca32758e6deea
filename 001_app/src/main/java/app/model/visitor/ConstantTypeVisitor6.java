package app.model.visitor;

import javax.lang.model.SourceVersion;

import app.typemodel.ErrorType;
import app.typemodel.ExecutableType;
import app.typemodel.IntersectionType;
import app.typemodel.NoType;
import app.typemodel.TypeMirror;

/**
 * A visitor of types whose {@code visitXXX} methods return a fixed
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
public abstract class ConstantTypeVisitor6<R, P> extends AbstractTypeVisitor<R, P> {
    /**
     * The value returned by {@code defaultAction}.
     */
    public final R value;

    /**
     * Uses the given value for the return value.
     *
     * @param value  value to return from {@code visitXXX} methods
     */
    public ConstantTypeVisitor6(R value) {
        this.value = value;
    }

    /**
     * Visits an error type, {@linkplain #defaultAction(TypeMirror, Object) using the default action}.
     * @param t {@inheritDoc}
     * @param p {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public R visitError(ErrorType t, P p) {
        return defaultAction(t, p);
    }

    /**
     * Visits an intersection type, {@linkplain #defaultAction(TypeMirror, Object) using the default action}.
     * @param t {@inheritDoc}
     * @param p {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public R visitIntersection(IntersectionType t, P p) {
        return defaultAction(t, p);
    }

    /**
     * Visits an executable type, {@linkplain #defaultAction(TypeMirror, Object) using the default action}.
     * @param t {@inheritDoc}
     * @param p {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public R visitExecutable(ExecutableType t, P p) {
        return defaultAction(t, p);
    }

    /**
     * Visits a no-type, {@linkplain #defaultAction(TypeMirror, Object) using the default action}.
     * @param t {@inheritDoc}
     * @param p {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public R visitNoType(NoType t, P p) {
        return defaultAction(t, p);
    }

    /**
     * The default action for visit methods.
     * Subclasses can override for different behavior.
     * @param e The passed-in type
     * @param p The passed-in parameter
     * @return the value of the {@code value} field.
     */
    public R defaultAction(TypeMirror e, P p) {
        return value;
    }
}
