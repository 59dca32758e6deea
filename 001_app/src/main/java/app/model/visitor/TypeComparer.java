/*
 * Declares type checks on javax.lang.model mirrors: sameness, assignability and erasure.
 */
package app.model.visitor;

import javax.lang.model.type.TypeMirror;

public interface TypeComparer {
    boolean isSameType(TypeMirror t1, TypeMirror t2);

    TypeMirror erasure(TypeMirror type);

    boolean isAssignable(TypeMirror t1, TypeMirror t2);
}
