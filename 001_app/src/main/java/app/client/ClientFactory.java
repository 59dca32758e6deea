package app.client;

import android.content.Context;

import modules.SplitModules;

/**
 * Makes the module store client. The store itself is a stand-in (stubs/app/client/ModuleStore);
 * the client made last is also the one SplitModules hands to the add-ons.
 */
public class ClientFactory {

    public static ServiceClient create(Context context) {
        return SplitModules.manager = new ModuleStore(context.getApplicationContext());
    }
}
