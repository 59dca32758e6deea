package s9;

import app.launch.Launcher;

/**
 * The JShell add-on (id 5): installed from its module, it starts the JShell process.
 */
public interface ProcessAddon extends Launcher {

    Process startProcess(String[] params);
}
