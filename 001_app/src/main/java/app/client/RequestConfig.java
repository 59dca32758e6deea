/*
 * Collects module names in a builder and freezes them into an unmodifiable request. build copies
 * the builder's list, so names added afterwards go only into later builds.
 */
package app.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A module store install request: the names of the modules to install.
 */
public class RequestConfig {

    private final List<String> moduleNames;

    private RequestConfig(List<String> moduleNames) {
        // Callers of getModuleNames get UnsupportedOperationException on any change.
        this.moduleNames = Collections.unmodifiableList(moduleNames);
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<String> getModuleNames() {
        return moduleNames;
    }

    public static class Builder {

        private final List<String> moduleNames = new ArrayList<>();

        /**
         * Duplicates and nulls are kept as given, in order.
         */
        public Builder addArgument(String moduleName) {
            moduleNames.add(moduleName);
            return this;
        }

        public RequestConfig build() {
            return new RequestConfig(new ArrayList<>(moduleNames));
        }
    }
}
