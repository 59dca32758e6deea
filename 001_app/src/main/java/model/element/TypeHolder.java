/*
 * Annotation mirror that also exposes its type as the app's DeclaredType.
 */
package model.element;

import app.typemodel.DeclaredType;

public interface TypeHolder extends javax.lang.model.element.AnnotationMirror {
    DeclaredType getType();
}
