/*
 * Constant element visitor whose fixed return value is null, set by its only constructor.
 */
package app.model.visitor;

import javax.lang.model.SourceVersion;

@javax.annotation.processing.SupportedSourceVersion(SourceVersion.RELEASE_8)
public abstract class ConstantElementVisitor8<R, P> extends ConstantElementVisitor7<R, P> {

    public ConstantElementVisitor8() {
        super(null);
    }

}
