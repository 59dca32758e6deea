package app.model.visitor;

import javax.lang.model.type.UnknownTypeException;

import app.typemodel.TypeMirror;
import app.typemodel.TypeVisitor;

/**
 * A skeletal visitor of types. Visiting a type of an unknown kind throws
 * {@link UnknownTypeException}.
 *
 *
 * @param <R> the return type of this visitor's methods.  Use {@link
 *            Void} for visitors that do not need to return results.
 * @param <P> the type of the additional parameter to this visitor's
 *            methods.  Use {@code Void} for visitors that do not need an
 *            additional parameter.
 */
public abstract class AbstractTypeVisitor<R, P> implements TypeVisitor<R, P> {

    @Override
    public R visitMirror(TypeMirror type, P parameter) {
        throw new UnknownTypeException(type, parameter);
    }

    @Override
    public final R visitUnknown(TypeMirror type) {
        return type.accept(this, null);
    }


}
