/*
 * Passed as InitializeParams.initializationOptions; settings takes untyped keys and values,
 * extendedClientCapabilities takes string keys, and workspaceFolders holds URIs as a plain array
 * rather than a list.
 */
package initialize;

import java.util.List;
import java.util.Map;

/**
 * The server's own initialization options: extra bundles, workspace folder URIs and settings.
 */
public class InitializeWorkspace {

    public List<String> bundles;
    public String[] workspaceFolders;
    public Map<Object, Object> settings;
    public Map<String, Object> extendedClientCapabilities;

    public InitializeWorkspace(List<String> bundles, String[] workspaceFolders, Map<Object, Object> settings, Map<String, Object> extendedClientCapabilities) {
        this.bundles = bundles;
        this.workspaceFolders = workspaceFolders;
        this.settings = settings;
        this.extendedClientCapabilities = extendedClientCapabilities;
    }
}
