package perf.inject;

/**
 * Entry point of the component; the trace component comes from the provider wired in initialize.
 */
public interface PerfComponent {

    g8.c_2 getTraceComponent();

}
