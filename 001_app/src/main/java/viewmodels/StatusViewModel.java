package viewmodels;

import androidx.lifecycle.e0_2;
import androidx.lifecycle.t_2;

public class StatusViewModel extends e0_2 {

    public final t_2<String> label;
    public final t_2<Integer> count;
    public final t_2<Integer> total;
    public final t_2<Boolean> flag;

    public StatusViewModel() {
        super();

        label = new t_2<>();
        count = new t_2<>();
        total = new t_2<>();
        // Only flag gets an initial value here; label, count and total are constructed without
        // one.
        flag = new t_2<>(false);
    }

    public t_2<Boolean> getFlag() {
        return flag;
    }

    public t_2<String> getLabel() {
        return label;
    }

    public t_2<Integer> getCount() {
        return count;
    }

    public t_2<Integer> getTotal() {
        return total;
    }

    /**
     * Puts all four holders back to an empty label, zero count and total, and false flag.
     */
    public void reset() {
        label.j("");
        count.j(0);
        total.j(0);
        flag.j(false);
    }

}
