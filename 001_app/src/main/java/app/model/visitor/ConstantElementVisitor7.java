package app.model.visitor;

import javax.lang.model.SourceVersion;

import model.element.VariableElement;

@uc.h_2(SourceVersion.RELEASE_7)
public class ConstantElementVisitor7<R, P> extends ConstantElementVisitor6<R, P> {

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
