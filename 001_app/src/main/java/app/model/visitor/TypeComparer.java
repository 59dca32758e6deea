package app.model.visitor;

import app.typemodel.TypeMirror;

public interface TypeComparer {
    boolean isSameType(TypeMirror t1, TypeMirror t2);

    TypeMirror erasure(TypeMirror type);

    boolean isAssignable(TypeMirror t1, TypeMirror t2);
}
