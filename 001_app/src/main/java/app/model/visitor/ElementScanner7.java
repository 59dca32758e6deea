package app.model.visitor;

import javax.lang.model.SourceVersion;

import model.element.VariableElement;

@javax.annotation.processing.SupportedSourceVersion(SourceVersion.RELEASE_7)
public abstract class ElementScanner7<R, P> extends ElementScanner6<R, P> {

    public ElementScanner7(R value) {
        super(value);
    }

    /**
     * Iterates over the enclosed elements of a variable element by calling {@code scan} on each of them.
     */
    @Override
    public R visitVariable(VariableElement e, P p) {
        return scan(e.getEnclosedElements(), p);
    }
}
