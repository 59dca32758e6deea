/*
 * Constant type visitor with a null fixed value that also sends primitive types to defaultAction,
 * which returns that null.
 */
package app.model.visitor;

import javax.lang.model.SourceVersion;

import app.typemodel.PrimitiveType;

@javax.annotation.processing.SupportedSourceVersion(SourceVersion.RELEASE_8)
public abstract class ConstantTypeVisitor8<R, P> extends ConstantTypeVisitor7<R, P> {

    public ConstantTypeVisitor8() {
        super(null);
    }

    @Override
    public R visitPrimitive(PrimitiveType t, P p) {
        return defaultAction(t, p);
    }

}
