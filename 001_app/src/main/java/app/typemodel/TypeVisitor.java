/*
 * Visitor with one method per mirror interface of this package plus visitMirror, each taking a
 * parameter P and returning R; only visitUnknown takes no P.
 */
package app.typemodel;

public interface TypeVisitor<R, P> {
    R visitPrimitive(PrimitiveType t, P p);

    R visitNull(NullType t, P p);

    R visitArray(ArrayType t, P p);

    R visitDeclared(DeclaredType t, P p);

    R visitError(ErrorType t, P p);

    R visitExecutable(ExecutableType t, P p);

    R visitNoType(NoType t, P p);

    R visitTypeVariable(TypeVariable t, P p);

    R visitWildcard(WildcardType t, P p);

    R visitMirror(TypeMirror t, P p);

    R visitIntersection(IntersectionType t, P p);

    R visitUnion(UnionType t, P p);

    R visitUnknown(TypeMirror t);
}
