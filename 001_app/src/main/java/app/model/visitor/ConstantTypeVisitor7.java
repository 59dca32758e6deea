package app.model.visitor;

import javax.lang.model.SourceVersion;

import app.typemodel.UnionType;

@uc.h_2(SourceVersion.RELEASE_7)
public class ConstantTypeVisitor7<R, P> extends ConstantTypeVisitor6<R, P> {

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
