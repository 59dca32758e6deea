/*
 * Element scanner that returns null for an empty scan, set by its only constructor.
 */
package app.model.visitor;

import javax.lang.model.SourceVersion;

@javax.annotation.processing.SupportedSourceVersion(SourceVersion.RELEASE_8)
public abstract class ElementScanner8<R, P> extends ElementScanner7<R, P> {

    public ElementScanner8() {
        super(null);
    }

}
