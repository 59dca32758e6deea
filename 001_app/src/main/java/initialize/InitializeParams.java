/*
 * Parameters of the language server's initialize request: the client's process id, the workspace
 * root as both path and URI, and the server's own options.
 */
package initialize;

public class InitializeParams {

    /**
     * Null when the server need not watch the client's process.
     */
    public Integer processId;
    public String rootPath;
    public String rootUri;
    public InitializeWorkspace initializationOptions;

    public InitializeParams(Integer processId, String rootPath, String rootUri, InitializeWorkspace initializationOptions) {
        this.processId = processId;
        this.rootPath = rootPath;
        this.rootUri = rootUri;
        this.initializationOptions = initializationOptions;
    }
}
