/*
 * ViewModel exposing observable settings state: title and summary strings plus dirty, enabled,
 * busy and error flags. Each getter returns the same MutableLiveData object, so observers and
 * writers share one holder per value.
 */
package viewmodels;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

public class SettingsViewModel extends ViewModel {

    public final MutableLiveData<String> title;
    public final MutableLiveData<String> summary;
    public final MutableLiveData<Boolean> dirty;
    public final MutableLiveData<Boolean> enabled;
    public final MutableLiveData<Boolean> busy;
    public final MutableLiveData<Boolean> error;

    public SettingsViewModel() {
        super();

        // title and summary start with no value, so their observers receive nothing until a value
        // is set.
        title = new MutableLiveData<>();
        summary = new MutableLiveData<>();
        // enabled defaults to true, while busy, dirty and error default to false.
        enabled = new MutableLiveData<>(true);
        busy = new MutableLiveData<>(false);
        dirty = new MutableLiveData<>(false);
        error = new MutableLiveData<>(false);
    }

    public MutableLiveData<Boolean> getDirty() {
        return dirty;
    }

    public MutableLiveData<Boolean> getEnabled() {
        return enabled;
    }

    public MutableLiveData<Boolean> getBusy() {
        return busy;
    }

    public MutableLiveData<String> getSummary() {
        return summary;
    }

    public MutableLiveData<Boolean> getError() {
        return error;
    }

    public MutableLiveData<String> getTitle() {
        return title;
    }

}
