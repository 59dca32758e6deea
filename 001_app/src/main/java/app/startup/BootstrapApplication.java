package app.startup;

import android.content.Context;

import bootstrap.AppBootstrap;

/**
 * Base of the app's Application, in the role of Play Feature Delivery's SplitCompatApplication:
 * the installed feature modules are made reachable (AppBootstrap.install) as soon as the base
 * context is attached.
 */
public class BootstrapApplication extends android.app.Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        AppBootstrap.install(this);
    }
}
