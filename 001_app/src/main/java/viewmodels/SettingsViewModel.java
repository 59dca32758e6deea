package viewmodels;

import androidx.lifecycle.e0_2;
import androidx.lifecycle.t_2;

public class SettingsViewModel extends e0_2 {

    /**
     * All holders are final, so each getter always returns the same instance.
     */
    public final t_2<String> title;
    public final t_2<String> summary;
    public final t_2<Boolean> dirty;
    public final t_2<Boolean> enabled;
    public final t_2<Boolean> busy;
    public final t_2<Boolean> error;

    public SettingsViewModel() {
        super();

        title = new t_2<>();
        summary = new t_2<>();
        // enabled starts true while busy, dirty and error start false; title and summary are
        // constructed without an initial value.
        enabled = new t_2<>(true);
        busy = new t_2<>(false);
        dirty = new t_2<>(false);
        error = new t_2<>(false);
    }

    public t_2<Boolean> getDirty() {
        return dirty;
    }

    public t_2<Boolean> getEnabled() {
        return enabled;
    }

    public t_2<Boolean> getBusy() {
        return busy;
    }

    public t_2<String> getSummary() {
        return summary;
    }

    public t_2<Boolean> getError() {
        return error;
    }

    public t_2<String> getTitle() {
        return title;
    }

}
