/*
 * Tells a references request whether the symbol's own declaration is listed.
 */
package references;

public class ReferenceContext {

    public boolean includeDeclaration;

    public ReferenceContext(boolean includeDeclaration) {
        this.includeDeclaration = includeDeclaration;
    }
}
