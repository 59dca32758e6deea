package app.platform;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * Starts Firebase, which the analytics, messaging and crash reports go through. Without the
 * app's Firebase options in the resources it starts nothing.
 */
public class PlatformInitializer {

    public static void initialize(Context context) {
        FirebaseApp.initializeApp(context);
    }
}
