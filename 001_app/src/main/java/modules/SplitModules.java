package modules;

import app.client.ServiceClient;

/**
 * The module store client the add-ons ask which modules are installed; ClientFactory sets it
 * (JdkSetup.init makes the first one).
 */
public class SplitModules {

    public static ServiceClient manager;
}
