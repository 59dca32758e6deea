/*
 * Rewraps the components of a Firebase ComponentRegistrar so each named one is created inside a
 * FirebaseTrace section carrying its name. processRegistrar replaces each such factory with one
 * that calls traceCall. traceCall runs the original factory between pushTrace and popTrace.
 */
package app.tracing;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;
import com.google.firebase.tracing.FirebaseTrace;

import java.util.ArrayList;
import java.util.List;

public class TracedComponentRegistrar implements ComponentRegistrarProcessor {

    public static Object traceCall(String name, Component<?> component, ComponentContainer container) {
        try {
            // Create and trace Component
            FirebaseTrace.pushTrace(name);
            return component.getFactory().create(container);
        } finally {
            // Placed in finally so the trace is popped even when the factory throws.
            FirebaseTrace.popTrace();
        }
    }

    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {
        List<Component<?>> wrappedComponents = new ArrayList<>();
        List<Component<?>> components = registrar.getComponents();
        for (Component component : components) {
            String name = component.getName();
            // Components whose getName() is null pass through unwrapped, and the list keeps its order.
            if (name != null) {
                // The lambda captures the original component, so traceCall runs its old factory,
                // not the wrapped one.
                Component traced = component.withFactory(container -> {
                    // Create and trace Component
                    return traceCall(name, component, container);
                });
                wrappedComponents.add(traced);
            } else {
                wrappedComponents.add(component);
            }
        }
        return wrappedComponents;
    }
}
