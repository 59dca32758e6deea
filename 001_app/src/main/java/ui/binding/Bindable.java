/*
 * Empty generic interface that Settable builds on; it declares no members.
 */
package ui.binding;

public interface Bindable<T> {
}
