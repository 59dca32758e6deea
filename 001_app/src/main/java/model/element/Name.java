/*
 * Name type that is both a CharSequence and a standard javax element Name.
 */
package model.element;

public interface Name extends CharSequence, javax.lang.model.element.Name {
}
