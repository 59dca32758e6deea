/*
 * Backs a RecyclerView list of string items, each drawn with a name and a checkbox, and keeps
 * their ticked state in checked, where index i belongs to items.get(i). Row taps and checkbox
 * changes go through the adapter's CheckListener, which records the state and hands the whole
 * array to an optional SelectionListener. A long press on any row sets all rows at once. checked
 * is resized to the item count when holders are created or bound, and removeItem drops the removed
 * entry so indexes stay aligned.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.io.DebugLog;
import app.io.ToastUtils;

import com.zennotor.igneous.R;

import java.util.ArrayList;
import java.util.Arrays;

public class KeyAdapter extends RecyclerView.Adapter<KeyAdapter.KeyViewHolder> {
    /**
     * This is the list object given to the constructor, so removeItem also changes the caller's
     * list.
     */
    public final ArrayList<String> items;
    public final CheckListener checkListener;
    public final View.OnLongClickListener longClickListener;
    public boolean[] checked;
    public SelectionListener selectionListener;

    public KeyAdapter(Context context, ArrayList<String> objects) {
        this.items = objects;
        this.checked = new boolean[0];
        // Stores the new state, then passes the adapter's own array to the selection listener when
        // one is set, not a copy.
        this.checkListener = (pos, check) -> {
            checked[pos] = check;

            if (selectionListener != null) {
                selectionListener.onSelectionChanged(checked);
            }
        };

        // Clears every item when all are checked, checks every item otherwise
        this.longClickListener = v -> {
            int totalChecked = 0;
            int totalUnChecked = 0;

            for (boolean b : checked) {
                if (b) {
                    totalChecked++;
                } else {
                    totalUnChecked++;
                }
            }

            // With a mixed selection, newState stays true from this line, so a partly ticked list
            // becomes fully ticked. With an empty array both counts stay 0 and the result is
            // false.
            boolean newState = totalChecked > 0;

            if (totalChecked > 0 && totalUnChecked == 0) {
                newState = false;
            } else if (totalChecked == 0 && totalUnChecked > 0) {
                newState = true;
            }

            // Expects checked to hold at least getItemCount() entries, as onCreateViewHolder and
            // onBindViewHolder arrange.
            for (int i = 0; i < getItemCount(); i++) {
                checked[i] = newState;
            }

            notifyDataSetChanged();

            return true;
        };
    }

    /**
     * Grows an index array by one for each ticked entry, then looks up each string. For example,
     * checked {true, false, true} over items {a, b, c} gives {a, c}.
     */
    public String[] getSelectedItems() {
        int[] selected = new int[0];

        int index = 0;

        for (boolean b : checked) {
            if (b) {
                selected = Arrays.copyOf(selected, selected.length + 1);
                selected[selected.length - 1] = index;
            }

            index++;
        }

        String[] outItems = new String[selected.length];

        index = 0;

        for (int position : selected) {
            outItems[index++] = items.get(position);
        }

        return outItems;
    }

    @Override
    public KeyAdapter.KeyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DebugLog.logInfo("FF", "CREATE");
        // Grows checked to the item count, keeping earlier states at their indexes and leaving new
        // entries false.
        if (checked.length != getItemCount()) {
            boolean[] checkedup = new boolean[getItemCount()];

            int j = 0;

            for (boolean b : checked) {
                checkedup[j++] = b;
            }

            checked = checkedup;
        }

        RelativeLayout rl = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.thread_key, parent, false);
        rl.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        return new KeyViewHolder(rl, checkListener, longClickListener);
    }

    @Override
    public void onBindViewHolder(KeyViewHolder holder, int position) {
        if (checked.length != getItemCount()) {
            // Arrays.copyOf pads with false or cuts off the tail, so the array matches
            // getItemCount() before it is indexed by position.
            checked = Arrays.copyOf(checked, getItemCount());
        }
        ((TextView) holder.itemLayout.findViewById(R.id.name)).setText(items.get(position));
        ((CheckBox) holder.itemLayout.findViewById(R.id.checkbox)).setChecked(checked[position]);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void removeItem(String filename) {
        int removedIndex = 0;

        // Only the first equal string is removed. The break ends the loop before the iterator is
        // used again on the changed list, which would throw ConcurrentModificationException. If
        // nothing matches, removedIndex ends equal to the list size.
        for (String item : items) {
            if (item.equals(filename)) {
                items.remove(removedIndex);
                break;
            }

            removedIndex++;
        }

        boolean[] newChecked = new boolean[items.size()];

        int i = 0;
        int source = 0;

        // Copies every state except the removed item's
        for (boolean b : checked) {
            // Example: checked {T, F, T} with index 1 removed copies sources 0 and 2 into {T, T}.
            // The bound on i stops the copy at the new array's end.
            if (source != removedIndex && i < newChecked.length) {
                newChecked[i++] = b;
            }

            source++;
        }

        checked = newChecked;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public interface SelectionListener {
        public void onSelectionChanged(boolean[] checked);
    }

    public interface CheckListener {
        public void onItemChecked(int position, boolean checked);
    }

    public static class KeyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CheckListener checkListener;
        public RelativeLayout itemLayout;

        public KeyViewHolder(RelativeLayout v, CheckListener check, View.OnLongClickListener longClickListener) {
            super(v);
            this.itemLayout = v;
            this.checkListener = check;
            itemLayout.setOnClickListener(this);
            itemLayout.setOnLongClickListener(longClickListener);
            ((CheckBox) itemLayout.findViewById(R.id.checkbox)).setOnCheckedChangeListener(
                    (button, isChecked) -> check.onItemChecked(getLayoutPosition(), isChecked));
        }

        /**
         * Flipping the checkbox here also fires the change listener set in the constructor.
         * checkListener is then called again with the same position and value, after a toast that
         * shows the position.
         */
        @Override
        public void onClick(View v) {
            CheckBox cb = v.findViewById(R.id.checkbox);
            boolean value = !cb.isChecked();
            cb.setChecked(value);
            int position = getLayoutPosition();
            ToastUtils.showToast(itemLayout.getContext(), position + "", Toast.LENGTH_SHORT);
            checkListener.onItemChecked(position, value);
        }
    }
}
