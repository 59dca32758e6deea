package model.element;

/**
 * Visitor over the kinds of {@link Element2}.
 *
 * @param <R> The return type of this visitor’s methods.
 *            Use Void for visitors that do not need to return results.
 *
 * @param <P> The type of the additional parameter to this visitor’s methods.
 *            Use Void for visitors that do not need an additional parameter.
 */
public interface ElementVisitor<R, P> {

    /**
     * One method per element kind. There are no defaults, so implementors supply all six.
     */
    R visitPackage(PackageElement e, P p);

    R visitType(TypeElement t, P p);

    R visitVariable(VariableElement e, P p);

    R visitTypeParameter(TypeParameterElement e, P p);

    /**
     * Takes a plain Element2 for elements handled outside the specific kinds.
     */
    R visitElement(Element2 e, P p);

    R visitExecutable(ExecutableElement ee, P p);
}
