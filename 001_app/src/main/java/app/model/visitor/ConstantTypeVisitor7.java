package app.model.visitor;

import javax.lang.model.SourceVersion;

import app.typemodel.UnionType;

@javax.annotation.processing.SupportedSourceVersion(SourceVersion.RELEASE_7)
public abstract class ConstantTypeVisitor7<R, P> extends ConstantTypeVisitor6<R, P> {

    public ConstantTypeVisitor7(R value) {
        super(value);
    }

    /**
     * Visits a union type using the default action.
     * @param t {@inheritDoc}
     * @param p {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public R visitUnion(UnionType t, P p) {
        return defaultAction(t, p);
    }

}
