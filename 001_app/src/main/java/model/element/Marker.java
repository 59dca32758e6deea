/*
 * Empty interface used as the type of an executable element's default value.
 */
package model.element;

public interface Marker {
}
