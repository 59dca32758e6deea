package t9;

import app.launch.Launcher;

/**
 * The Maven add-on (id 3): installed from its module, it runs Maven.
 */
public interface MavenAddon extends Launcher {

    Process launch(String[] args, String pkg, boolean noMavenWarning);

    /**
     * A string resource id, not the text.
     */
    int getLimitation();
}
