package app.model.visitor;

import javax.lang.model.SourceVersion;

@uc.h_2(SourceVersion.RELEASE_8)
public class ElementScanner8<R, P> extends ElementScanner7<R, P> {

    public ElementScanner8() {
        super(null);
    }

}
