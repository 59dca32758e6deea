/*
 * Theme addon contract that adds version bounds, priority and sort order to the on/off toggle.
 */
package app.theme;

import app.options.Toggleable;

public interface ThemeAddon extends Toggleable {

    int getMinVersion();

    int getMaxVersion();

    int getPriority();

    int getSortOrder();
}
