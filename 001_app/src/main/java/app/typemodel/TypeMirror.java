/*
 * Extends the javax TypeMirror and adds accept for this package's TypeVisitor.
 */
package app.typemodel;

import javax.lang.model.type.TypeKind;

public interface TypeMirror extends javax.lang.model.type.TypeMirror {

    TypeKind getKind();

    <R, P> R accept(TypeVisitor<R, P> v, P p);

    String toString();
}
