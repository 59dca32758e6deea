package app.model.visitor;

import javax.lang.model.SourceVersion;

@uc.h_2(SourceVersion.RELEASE_8)
public class ConstantElementVisitor8<R, P> extends ConstantElementVisitor7<R, P> {

    public ConstantElementVisitor8() {
        super(null);
    }

}
