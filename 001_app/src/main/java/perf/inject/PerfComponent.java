/*
 * Exposes the FirebasePerformance instance a component builds and scopes.
 */
package perf.inject;

import com.google.firebase.perf.FirebasePerformance;

public interface PerfComponent {

    FirebasePerformance getTraceComponent();

}
