/*
 * Builds a FirebasePerformance instance from a FirebasePerformanceModule in Dagger style.
 * Builder.build requires a module set through setModule. The private constructor wires one
 * provider per module method in initialize, and getTraceComponent returns the scoped instance. The
 * field types, not their names, show what each provider supplies.
 */
package perf.inject;

import com.google.android.datatransport.TransportFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.FirebasePerformance_Factory;
import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule_ProvidesConfigResolverFactory;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule_ProvidesFirebaseAppFactory;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule_ProvidesFirebaseInstallationsFactory;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule_ProvidesRemoteConfigComponentFactory;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule_ProvidesRemoteConfigManagerFactory;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule_ProvidesSessionManagerFactory;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule_ProvidesTransportFactoryProviderFactory;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DaggerPerfComponent implements PerfComponent {
  public Provider<FirebaseApp> configProvider;

  public Provider<com.google.firebase.inject.Provider<RemoteConfigComponent>> loggerProvider;

  public Provider<FirebaseInstallationsApi> sessionProvider;

  public Provider<com.google.firebase.inject.Provider<TransportFactory>> transportFactoryProvider;

  public Provider<RemoteConfigManager> remoteConfigProvider;

  public Provider<ConfigResolver> settingsProvider;

  public Provider<SessionManager> sessionManagerProvider;

  /**
   * Scoped provider for the FirebasePerformance instance; it is set last in initialize because it
   * depends on all the others.
   */
  public Provider<FirebasePerformance> traceProvider;

  private DaggerPerfComponent(FirebasePerformanceModule perfModuleParam) {

    initialize(perfModuleParam);
  }

  /**
   * The only way to create the component, since the constructor is private.
   */
  public static Builder builder() {
    return new Builder();
  }

  @Override
  public FirebasePerformance getTraceComponent() {
    return traceProvider.get();
  }

  /**
   * The seven module providers are assigned first because they are passed into
   * FirebasePerformance_Factory.create; assigning them afterwards would hand null to the factory.
   * Their argument order must match that factory's parameters.
   */
  public final void initialize(FirebasePerformanceModule perfModuleParam) {
    this.configProvider =
        FirebasePerformanceModule_ProvidesFirebaseAppFactory.create(perfModuleParam);

    this.loggerProvider =
        FirebasePerformanceModule_ProvidesRemoteConfigComponentFactory.create(perfModuleParam);

    this.sessionProvider =
        FirebasePerformanceModule_ProvidesFirebaseInstallationsFactory.create(perfModuleParam);

    this.transportFactoryProvider =
        FirebasePerformanceModule_ProvidesTransportFactoryProviderFactory.create(perfModuleParam);

    this.remoteConfigProvider =
        FirebasePerformanceModule_ProvidesRemoteConfigManagerFactory.create(perfModuleParam);

    this.settingsProvider =
        FirebasePerformanceModule_ProvidesConfigResolverFactory.create(perfModuleParam);

    this.sessionManagerProvider =
        FirebasePerformanceModule_ProvidesSessionManagerFactory.create(perfModuleParam);

    // DoubleCheck.provider caches the first instance it builds, so every getTraceComponent call
    // returns the same FirebasePerformance, created lazily on the first get rather than here.
    this.traceProvider =
        DoubleCheck.provider(
            FirebasePerformance_Factory.create(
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
    public FirebasePerformanceModule perfModule;

    private Builder() {}

    public Builder setModule(FirebasePerformanceModule module) {
      // Rejects a null module at once rather than at build time.
      this.perfModule = Preconditions.checkNotNull(module);
      return this;
    }

    public PerfComponent build() {
      // Fails if setModule was never called, so the component is never built without a module.
      Preconditions.checkBuilderRequirement(perfModule, FirebasePerformanceModule.class);
      return new DaggerPerfComponent(perfModule);
    }
  }
}
