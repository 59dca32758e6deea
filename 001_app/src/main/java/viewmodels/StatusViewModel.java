/*
 * ViewModel exposing an observable label, count, total and flag; reset clears them to an empty
 * string, zero and false.
 */
package viewmodels;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

public class StatusViewModel extends ViewModel {

    public final MutableLiveData<String> label;
    public final MutableLiveData<Integer> count;
    public final MutableLiveData<Integer> total;
    public final MutableLiveData<Boolean> flag;

    public StatusViewModel() {
        super();

        // label, count and total start with no value, and only flag begins at false.
        label = new MutableLiveData<>();
        count = new MutableLiveData<>();
        total = new MutableLiveData<>();
        flag = new MutableLiveData<>(false);
    }

    public MutableLiveData<Boolean> getFlag() {
        return flag;
    }

    public MutableLiveData<String> getLabel() {
        return label;
    }

    public MutableLiveData<Integer> getCount() {
        return count;
    }

    public MutableLiveData<Integer> getTotal() {
        return total;
    }

    public void reset() {
        // postValue queues each update for the main thread, so reset may run on any thread, but
        // observers see the new values only later.
        label.postValue("");
        count.postValue(0);
        total.postValue(0);
        flag.postValue(false);
    }

}
