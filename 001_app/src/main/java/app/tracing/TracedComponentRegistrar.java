package app.tracing;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import l6.d_2;
import l6.e_2;
import l6.j_2;

public class TracedComponentRegistrar implements j_2 {

    /**
     * The pop in finally keeps the trace balanced even when the component factory throws.
     */
    public static Object traceCall(String name, d_2<?> component, e_2 container) {
        try {
            // Create and trace Component
            ComponentTrace.push(name);
            return component.f().a(container);
        } finally {
            ComponentTrace.pop();
        }
    }

    @Override
    public List<d_2<?>> a(ComponentRegistrar registrar) {
        List<d_2<?>> wrappedComponents = new ArrayList<>();
        List<d_2<?>> components = registrar.getComponents();
        for (d_2 component : components) {
            String name = component.g();
            // Components whose g() is null pass through unwrapped, and the list keeps its order.
            if (name != null) {
                d_2 traced = component.r(container -> {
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
