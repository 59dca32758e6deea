/*
 * Delivers each value from setValue at most once. setValue raises a shared flag, and each wrapped
 * observer runs only if it clears that flag, so only the first observer notified sees a value and
 * no value is delivered twice.
 */
package app.ui;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

public class OneShotLiveData<T> extends MutableLiveData<T> {

    public final AtomicBoolean hasNewValue = new AtomicBoolean(false);

    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {
        super.observe(owner, t -> {
            if (hasNewValue.getAndSet(false))
                observer.onChanged(t);
        });
    }

    @Override
    public void setValue(T t) {
        hasNewValue.set(true);
        super.setValue(t);
    }
}
