/*
 * Backs a spinner or dialog list of `Item`s, keeping parallel structures in step: the `items`
 * list, a text-to-id map, an id-to-position map and an `enabledFlags` array indexed by position.
 * `insertItem` appends to all of them, `replaceItem` swaps an entry in place, and `clearItems`
 * empties them. `getView` renders rows in one of two ways. For the dialog item layout it uses
 * `ItemBinding`, can hide the selected row and forwards clicks as text. For any other layout it
 * inflates `layoutRes` as a plain `TextView`. Text colors come from the theme unless the
 * constructor is given explicit ones.
 */
package com.zennotor.igneous;

import app.binding.ItemBinding;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.io.SafeRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.Logger;

public class SpinnerItemAdapter extends BaseAdapter {
    public final Context context;
    public final int layoutRes;
    public final List<Item> items;
    /**
     * Keyed by item text, so items with duplicate text overwrite each other here and the last
     * inserted id wins.
     */
    public final Map<CharSequence, Integer> textToId;
    /**
     * Id to list index; inserting an id twice points it at the later position.
     */
    public final Map<Integer, Integer> idToPosition;
    /**
     * -1 means no selection; it is only read to hide that row when `hideSelected` is set.
     */
    public int selectedPosition = -1;
    /**
     * One flag per position. It grows by one slot per insert and is reset to length zero by
     * `clearItems`.
     */
    public boolean[] enabledFlags;
    public boolean hideSelected;
    public ItemAddedListener itemAddListener;
    public ValueListener<String> clickListener;
    public boolean useSpinnerLayout;
    public final int enabledTextColor;
    public final int disabledTextColor;

    public interface ValueListener<T> {
        void onValue(T value);
    }

    public interface ItemAddedListener {
        void onItemAdded(BaseAdapter adapter, int itemId);
    }

    public static class Item {
        public final int itemId;
        public final String text;
        public final boolean enabled;

        public Item(int itemId, String text, boolean enabled) {
            this.itemId = itemId;
            this.text = text;
            this.enabled = enabled;
        }
    }

    public SpinnerItemAdapter(Context context, int layoutRes) {
        // Both colors -1 and `hideSelected` false, so text colors are resolved from the theme.
        this(context, layoutRes, -1, -1, false);
    }

    public SpinnerItemAdapter(Context context,
                              int layoutRes,
                              boolean hideSelected) {
        this(context, layoutRes, -1, -1, hideSelected);
    }

    public SpinnerItemAdapter(Context context,
                              int layoutRes,
                              int enabledTextColor,
                              int disabledTextColor) {
        this(context, layoutRes, enabledTextColor, disabledTextColor, false);
    }

    public SpinnerItemAdapter(Context context,
                              int layoutRes,
                              int enabledTextColor,
                              int disabledTextColor,
                              boolean hideSelected) {
        this.context = context;
        this.hideSelected = hideSelected;
        // The binding path in `getView` is chosen only for the dialog item layout.
        this.useSpinnerLayout = layoutRes == R.layout.spinner_dialog_item;
        items = new ArrayList<>();
        textToId = new HashMap<>();
        idToPosition = new HashMap<>();
        this.layoutRes = layoutRes;
        enabledFlags = new boolean[0];

        // -1 means: take the color from the current theme
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        if (enabledTextColor == -1) {
            // One `TypedValue` is reused; `data` is copied right after each resolve, so the second
            // lookup can't disturb the first color.
            theme.resolveAttribute(R.attr.primary, typedValue, true);
            this.enabledTextColor = typedValue.data;
        } else {
            this.enabledTextColor = enabledTextColor;
        }
        if (disabledTextColor == -1) {
            theme.resolveAttribute(R.attr.disabled, typedValue, true);
            this.disabledTextColor = typedValue.data;
        } else {
            this.disabledTextColor = disabledTextColor;
        }
    }

    private void onItemClicked(String text, View view) {
        // `getView` installs this only when `clickListener` is non-null, so it is never called
        // with a null listener.
        clickListener.onValue(text);
    }

    public synchronized void addItem(int itemId, String text) {
        // `insertItem` marks the new position enabled whatever the `Item`'s own `enabled` field
        // says.
        insertItem(new Item(itemId, text, false), true);
    }

    public synchronized void addItemObject(Item item) {
        insertItem(item, true);
    }

    public synchronized void insertItem(Item item, boolean notify) {
        Logger.getInstance().log("add_item\t" + item.text + "\t" + item.itemId + "\t" + items.size() + "\t" + notify);

        // A negative id throws before any structure is touched, so the maps and array stay
        // aligned.
        checkId(item.itemId);

        items.add(item);
        // The index of the just-appended item: the third insert maps its id to 2.
        idToPosition.put(item.itemId, items.size() - 1);

        if (itemAddListener != null) {
            // The listener runs before `textToId` and `enabledFlags` include the new item, so code
            // in the callback sees them one step behind.
            itemAddListener.onItemAdded(this, item.itemId);
        }

        textToId.put(item.text, item.itemId);

        // Copies the array into one a slot longer and marks the new slot enabled.
        enabledFlags = Arrays.copyOf(enabledFlags, enabledFlags.length + 1);
        enabledFlags[enabledFlags.length - 1] = true;

        // Passing false lets a caller add many items and refresh the view once.
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public final synchronized void checkId(int itemId) {
        if (itemId < 0) {
            throw new RuntimeException();
        }
    }

    public synchronized void clearItems() {
        // Doesn't notify the view, and leaves `selectedPosition` and the listeners unchanged.
        Logger.getInstance().log("clear_items\t" + items.size());

        items.clear();
        textToId.clear();
        idToPosition.clear();
        enabledFlags = new boolean[0];
    }

    public synchronized int getIdForPosition(int position) {
        // Finds the id through the item's text, so with duplicate texts it returns the last
        // inserted id for that text, and -1 if the text is unknown.
        Integer id = textToId.get(items.get(position).text);

        return id == null ? -1 : id;
    }

    @Override
    public synchronized int getCount() {
        return items.size();
    }

    @Override
    public synchronized View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down row is the same view `getView` builds.
        View v = getView(position, convertView, parent);

        float density = context.getResources().getDisplayMetrics().density;

        return v;
    }

    @Override
    public synchronized long getItemId(int position) {
        // Returns 0 for every position.
        return 0;
    }

    @Override
    public synchronized View getView(final int position, View convertView, ViewGroup parent) {
        Logger.getInstance().log("get_view\t" + position + "\t" + items.size());

        if (useSpinnerLayout) {
            final ItemBinding binding;

            if (convertView == null) {
                binding = ItemBinding.inflate(LayoutInflater.from(context), parent, false);
            } else {
                binding = ItemBinding.bind(convertView);
            }

            final String text = items.get(position).text;

            // The row matching `selectedPosition` is set to GONE when `hideSelected` is on; every
            // other row is visible.
            binding.rootView.setVisibility(hideSelected &&
                    selectedPosition == position ?
                    View.GONE : View.VISIBLE);

            // A click listener is set only on visible rows and passes the row's text.
            if (clickListener != null && binding.rootView.getVisibility() == View.VISIBLE) {
                binding.rootView.setOnClickListener(v -> onItemClicked(text, v));
            }

            binding.text.setText(text);
            binding.text.setBackground(null);

            // In this branch the test always holds, because `useSpinnerLayout` came from the same
            // comparison; the color therefore always follows `enabledFlags`.
            if (layoutRes == R.layout.spinner_dialog_item) {
                if (!enabledFlags[position]) {
                    binding.text.setTextColor(disabledTextColor);
                } else {
                    binding.text.setTextColor(enabledTextColor);
                }
            }

            return binding.getRootView();
        } else {
            TextView textView;

            if (convertView == null) {
                // The root of `layoutRes` must be a `TextView`, or this cast throws.
                textView = (TextView) LayoutInflater.from(context).inflate(layoutRes, parent, false);
            } else {
                textView = (TextView) convertView;
            }
            textView.setText(items.get(position).text);
            textView.setBackground(null);

            if (layoutRes == R.layout.spinner_dialog_item) {
                if (!enabledFlags[position]) {
                    textView.setTextColor(disabledTextColor);
                } else {
                    textView.setTextColor(enabledTextColor);
                }
            }

            return textView;
        }
    }


    @Override
    public synchronized Item getItem(int position) {
        return items.get(position);
    }

    public int getPositionForId(int id) {
        // Returns -1 for an unknown id; unlike most methods here it is not synchronized.
        return idToPosition.containsKey(id) ? idToPosition.get(id) : -1;
    }

    @Override
    public boolean isEnabled(int position) {
        // A position at or beyond the array's length throws `ArrayIndexOutOfBoundsException`.
        return enabledFlags[position];
    }

    public synchronized CharSequence getText(int position) {
        try {
            // An out-of-range position is reported through `SafeRunner` and yields "" rather than
            // throwing.
            return items.get(position).text;
        } catch (Throwable t) {
            SafeRunner.reportError(t);
        }
        return "";
    }

    public synchronized boolean hasId(int id) {
        return idToPosition.containsKey(id);
    }

    public synchronized boolean replaceItem(Item item) {
        Logger.getInstance().log("replace_item\t" + item.text + "\t" + item.itemId + "\t" + items.size());

        checkId(item.itemId);

        // Only ids already present can be replaced; an unknown id returns false with nothing
        // changed.
        int position = getPositionForId(item.itemId);

        if (position == -1) {
            return false;
        }

        items.set(position, item);

        CharSequence text = null;

        // Finds the old text by scanning for entries that map to this id; if several match, the
        // last one in HashMap iteration order is used.
        for (Map.Entry<CharSequence, Integer> e : textToId.entrySet()) {
            if (e.getValue().equals(item.itemId)) {
                text = e.getKey();
            }
        }

        // `remove(null)` is a no-op when no text matched. The position map and enabled flag stay
        // as they were, since the position is unchanged.
        textToId.remove(text);
        textToId.put(item.text, item.itemId);

        notifyDataSetChanged();

        return true;
    }

    public synchronized void setEnabledAt(int position, boolean enabled) {
        // The position must be below the number of inserted items.
        enabledFlags[position] = enabled;

        notifyDataSetChanged();
    }

    public synchronized void setSelectedPosition(int position) {
        // Does not notify; the hidden row only changes when the list is next redrawn.
        this.selectedPosition = position;
    }

    public void setItemAddedListener(ItemAddedListener listener) {
        this.itemAddListener = listener;
    }

    public void setClickListener(ValueListener<String> clickListener) {
        this.clickListener = clickListener;
    }
}
