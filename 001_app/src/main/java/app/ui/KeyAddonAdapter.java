/*
 * Shows a checkable list of names in a RecyclerView and tracks the checked ones in a boolean array
 * that runs parallel to items. Tapping a row or its checkbox flips one entry, and a long press on
 * either checks or unchecks all entries at once. getSelectedItems then returns the checked names
 * in list order. Both arrays are set from outside, and checkedStates needs an entry for every item
 * before binding or selecting. The row at position 1 is always drawn checked and disabled,
 * whatever its stored state.
 */
package app.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennotor.igneous.R;

import java.util.Arrays;

public class KeyAddonAdapter extends RecyclerView.Adapter<KeyAddonAdapter.KeyAddonViewHolder> {
    public final ProjectSearchAdapter.OnItemClickListener toggleListener;
    public final View.OnLongClickListener longClickListener;
    public boolean[] checkedStates;
    public String[] items = new String[0];
    public int primaryColor;
    public int disabledColor;

    public KeyAddonAdapter(final Context context) {
        // Both listeners are built once and shared by every view holder, and each call reads the
        // adapter's checkedStates field at that moment.
        toggleListener = (final int position) -> toggleItem(position);
        longClickListener = (final View view) -> toggleAll(view);
        final TypedValue typedValue = new TypedValue();
        // Theme attributes are resolved to color ints. typedValue is reused, so primaryColor is
        // copied out before the second lookup overwrites it.
        context.getTheme().resolveAttribute(R.attr.primary, typedValue, true);
        primaryColor = typedValue.data;
        context.getTheme().resolveAttribute(R.attr.disabled, typedValue, true);
        disabledColor = typedValue.data;
    }

    private void toggleItem(final int position) {
        checkedStates[position] = !checkedStates[position];
    }

    private boolean toggleAll(final View view) {
        // If any entry is unchecked, the loop stops with the target true and every entry becomes
        // checked. If all are checked, or the array is empty, the target stays false and all are
        // cleared. Returning true consumes the long press.
        boolean toggleTarget = false;
        for (final boolean each : checkedStates)
            if ((toggleTarget = !each))
                break;
        Arrays.fill(checkedStates, toggleTarget);
        notifyDataSetChanged();
        return true;
    }

    public String[] getSelectedItems() {
        String[] vector = new String[0];
        // The result grows by one slot for each checked entry. Example: states true, false, true
        // over items a, b, c give a, c.
        for (int index = 0, insertion = 0; index < items.length; ++index)
            if (checkedStates[index]) {
                vector = Arrays.copyOf(vector, vector.length + 1);
                vector[insertion++] = items[index];
            }
        return vector;
    }

    @Override
    public void onBindViewHolder(final KeyAddonViewHolder holder, final int position) {
        // Position 1 is shown checked, with a disabled checkbox and row, and ignores
        // checkedStates. Other rows are re-enabled because holders are recycled across positions.
        if (position == 1) {
            holder.itemView.setEnabled(false);
            KeyAddonViewHolder.getNameText(holder).setTextColor(disabledColor);
            KeyAddonViewHolder.getCheckBox(holder).setChecked(true);
            KeyAddonViewHolder.getCheckBox(holder).setEnabled(false);
        } else {
            holder.itemView.setEnabled(true);
            KeyAddonViewHolder.getNameText(holder).setTextColor(primaryColor);
            KeyAddonViewHolder.getCheckBox(holder).setChecked(checkedStates[position]);
            KeyAddonViewHolder.getCheckBox(holder).setEnabled(true);
        }
        KeyAddonViewHolder.getNameText(holder).setText(items[position]);
    }

    @Override
    public KeyAddonViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new KeyAddonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.key_addon_item, parent, false), toggleListener, longClickListener);
    }

    public void setCheckedStates(final boolean[] checkedStates) {
        this.checkedStates = checkedStates;
    }

    public void setItems(final String[] items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public static class KeyAddonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final TextView nameText;
        public final CheckBox checkBox;
        public final ProjectSearchAdapter.OnItemClickListener listener;

        public KeyAddonViewHolder(final View itemContainer, final ProjectSearchAdapter.OnItemClickListener listener, final View.OnLongClickListener longClickListener) {
            super(itemContainer);
            itemContainer.setOnClickListener(this);
            itemContainer.setOnLongClickListener(longClickListener);
            nameText = itemContainer.findViewById(R.id.name);
            checkBox = itemContainer.findViewById(R.id.checkbox);
            // The row layout's description and price fields are not used in this list, so they are
            // hidden.
            itemContainer.findViewById(R.id.description).setVisibility(View.GONE);
            itemContainer.findViewById(R.id.price).setVisibility(View.GONE);
            checkBox.setOnLongClickListener(longClickListener);
            // The checkbox flips itself on a direct tap, so only checkedStates is flipped here.
            checkBox.setOnClickListener((final View view) -> listener.onItemClick(getAdapterPosition()));
            this.listener = listener;
        }

        public static TextView getNameText(final KeyAddonViewHolder keyAddonViewHolder) {
            return keyAddonViewHolder.nameText;
        }

        public static CheckBox getCheckBox(final KeyAddonViewHolder keyAddonViewHolder) {
            return keyAddonViewHolder.checkBox;
        }

        @Override
        public void onClick(final View view) {
            // A tap on the row flips the checkbox by hand before updating checkedStates, matching
            // what a direct tap on the checkbox does on its own.
            checkBox.setChecked(!checkBox.isChecked());
            listener.onItemClick(getAdapterPosition());
        }
    }
}
