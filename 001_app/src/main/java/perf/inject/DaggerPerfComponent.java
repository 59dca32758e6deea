package perf.inject;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

/**
 * Built only through Builder; the constructor calls initialize, so every provider field is set
 * before the instance is returned.
 */
public final class DaggerPerfComponent implements PerfComponent {
  public vc.a_2<b6.d_2> configProvider;

  public vc.a_2<w7.b_2<v8.n_2>> loggerProvider;

  public vc.a_2<x7.f_2> sessionProvider;

  public vc.a_2<w7.b_2<n2.e_2>> transportFactoryProvider;

  public vc.a_2<RemoteConfigManager> remoteConfigProvider;

  public vc.a_2<i8.a_2> settingsProvider;

  public vc.a_2<SessionManager> sessionManagerProvider;

  public vc.a_2<g8.c_2> traceProvider;

  private DaggerPerfComponent(k8.a_2 perfModuleParam) {

    initialize(perfModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public g8.c_2 getTraceComponent() {
    return traceProvider.get();
  }

  /**
   * The seven module-backed providers must be assigned before traceProvider, because it is built
   * from their current values; moving that step earlier would hand it null fields.
   */
  public final void initialize(k8.a_2 perfModuleParam) {
    this.configProvider =
        k8.c_2.a(perfModuleParam);

    this.loggerProvider =
        k8.e_2.a(perfModuleParam);

    this.sessionProvider =
        k8.d_2.a(perfModuleParam);

    this.transportFactoryProvider =
        k8.h_2.a(perfModuleParam);

    this.remoteConfigProvider =
        k8.f_2.a(perfModuleParam);

    this.settingsProvider =
        k8.b_2.a(perfModuleParam);

    this.sessionManagerProvider =
        k8.g_2.a(perfModuleParam);

    this.traceProvider =
        tc.a_2.a(
            g8.e_2.a(
                configProvider,
                loggerProvider,
                sessionProvider,
                transportFactoryProvider,
                remoteConfigProvider,
                settingsProvider,
                sessionManagerProvider));
  }

  /** A builder for {@link PerfComponent} */
  public static final class Builder {
    public k8.a_2 perfModule;

    private Builder() {}

    public Builder setModule(k8.a_2 module) {
      this.perfModule = tc.b_2.b(module);
      return this;
    }

    public PerfComponent build() {
      // Runs on every build, so a builder whose setModule was never called still reaches this
      // check with perfModule null.
      tc.b_2.a(perfModule, k8.a_2.class);
      return new DaggerPerfComponent(perfModule);
    }
  }
}
