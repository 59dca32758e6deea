/*
 * Bindable that accepts a new value of type T through setValue.
 */
package ui.binding;

public interface Settable<T> extends Bindable {

    void setValue(T newValue);
}
