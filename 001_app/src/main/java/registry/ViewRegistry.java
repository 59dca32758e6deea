package registry;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import tracking.TrackedView;

/**
 * The tracked views of the app. instance stays null until a registry is set, and callers then
 * record nothing.
 */
public class ViewRegistry {
    public static volatile ViewRegistry instance;

    public final Collection<TrackedView> views = new CopyOnWriteArrayList<>();

    public static ViewRegistry getInstance() {
        return instance;
    }

    public Collection<TrackedView> getViews() {
        return views;
    }
}
