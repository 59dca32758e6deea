/*
 * Displays a horizontal list of search filter labels, one per SearchFilterItem, and treats them as
 * a single-choice group. Binding colours and bolds each label by its item's selected flag and tags
 * the row with the item. A click on an unselected row flips the flags, calls the supplied
 * listener, which can read the item back from the view tag, and then rebinds the whole list.
 * setItems copies the given items into the adapter's own list, so adding to or removing from the
 * caller's list later has no effect here.
 */
package com.zennotor.igneous.fragments.tools.search;

import app.binding.ItemLabelBinding;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zennotor.igneous.R;

import java.util.ArrayList;
import java.util.List;

public class SearchFilterAdapter extends RecyclerView.Adapter<SearchFilterAdapter.FilterViewHolder> {

    private final View.OnClickListener clickListener;
    private final List<SearchFilterItem> items;
    private final int unselectedColor;
    private final int selectedColor;

    public static class FilterViewHolder extends RecyclerView.ViewHolder {
        private final ItemLabelBinding binding;

        public FilterViewHolder(View v) {
            super(v);
            binding = ItemLabelBinding.bind(v);
        }
    }

    public SearchFilterAdapter(Context context, View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        items = new ArrayList<>();
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();

        unselectedColor = context.getResources().getColor(R.color.colorPrimaryLight);
        selectedColor = context.getResources().getColor(R.color.white);
        theme.resolveAttribute(R.attr.background, typedValue, true);
    }

    // Only one filter can be selected at a time
    private void onItemClicked(SearchFilterItem item, View v) {
        // A click on the item that is already selected stops here, so the listener is not called
        // again and the list is not redrawn.
        if(item.selected) {
            return;
        }
        item.selected = true;
        // Items are compared by identity, since SearchFilterItem does not override equals, and
        // every other item is cleared. For example, with ALL selected and TEXT clicked, TEXT
        // becomes true and ALL false.
        for(SearchFilterItem currentItem : items) {
            if(item.equals(currentItem)) {
                continue;
            }
            currentItem.selected = false;
        }
        // The listener runs after the flags change and before the redraw, so it already sees the
        // new selection.
        clickListener.onClick(v);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        holder.binding.label.setTextColor(unselectedColor);
        SearchFilterItem item = items.get(position);
        holder.binding.label.setText(item.type.name());
        holder.binding.getRoot().setSelected(item.selected);
        holder.binding.label.setTextColor(item.selected ? selectedColor : unselectedColor);
        holder.binding.label.setTypeface(item.selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT );
        // The tag is how a click listener gets the item back from the view.
        holder.binding.getRoot().setTag(item);

        // The listener is set again on each bind, so a recycled row reports the item now at its
        // position.
        holder.binding.getRoot().setOnClickListener(v -> onItemClicked(item, v));
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tools_search_filter, parent, false);

        return new FilterViewHolder(v);
    }

    public void setItems(List<SearchFilterItem> items) {
        // The old entries are dropped and the new ones added in the same order, so positions
        // follow the given list.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class SearchFilterItem {
        public final Type type;
        /**
         * The flag changes only through the constructor and onItemClicked.
         */
        private boolean selected;

        public SearchFilterItem(Type type) {
            this(type, false);
        }

        public SearchFilterItem(Type type, boolean selected) {
            this.type = type;
            this.selected = selected;
        }

        public enum Type {
            ALL,
            FILES,
            CLASSES,
            TEXT
        }

    }
}
