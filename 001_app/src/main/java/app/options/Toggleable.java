/*
 * Extends Launcher with getters for a selected index, enabled state and limit, and an auto-save
 * setter.
 */
package app.options;

import app.launch.Launcher;

public interface Toggleable extends Launcher {

    int getSelectedIndex();

    void setAutoSave(boolean autoSave);

    int indexOfFlag(boolean value);

    boolean isEnabled();

    int getLimit();
}
