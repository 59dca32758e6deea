/*
 * Holds the minimum fetch interval, set through a chained Builder and copied into the settings
 * when build is called.
 */
package app.config;

/**
 * Settings of the remote config stand-in (RemoteConfig), made with its Builder.
 */
public class RemoteConfigSettings {

    public final long minimumFetchIntervalInSeconds;

    public RemoteConfigSettings(Builder builder) {
        // The value is copied, so later changes to the builder leave built settings alone. An
        // interval that was never set is 0.
        this.minimumFetchIntervalInSeconds = builder.minimumFetchIntervalInSeconds;
    }

    public static class Builder {
        public long minimumFetchIntervalInSeconds;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            this.minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public RemoteConfigSettings build() {
            return new RemoteConfigSettings(this);
        }
    }
}
