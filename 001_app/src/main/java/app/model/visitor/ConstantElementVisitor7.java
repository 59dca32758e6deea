/*
 * Extends the constant element visitor so that variable elements also return the fixed value
 * through defaultAction.
 */
package app.model.visitor;

import javax.lang.model.SourceVersion;

import model.element.VariableElement;

@javax.annotation.processing.SupportedSourceVersion(SourceVersion.RELEASE_7)
public abstract class ConstantElementVisitor7<R, P> extends ConstantElementVisitor6<R, P> {

    /**
     * With no argument, the fixed value is null.
     */
    public ConstantElementVisitor7() {
        super(null);
    }

    public ConstantElementVisitor7(R value) {
        super(value);
    }

    @Override
    public R visitVariable(VariableElement e, P p) {
        return defaultAction(e, p);
    }

}
