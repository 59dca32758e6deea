/*
 * RecyclerView adapter that binds each ListItem's title and description to an item row, with one
 * click listener shared by all rows. Each bound row carries its item as the view tag, which is how
 * the listener finds what was tapped. Every row shows the same icon, taken from the first item.
 */
package ui.gradle;

import app.binding.ItemToolsSearchBinding;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ItemAdapter<Item extends ItemAdapter.ListItem> extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

    public final List<ListItem> items;
    public final View.OnClickListener listener;
    /**
     * Loaded once from the first item's icon resource; null for an empty list, which leaves rows
     * without an icon.
     */
    public final Drawable defaultIcon;

    public interface ListItem {

        String getTitle();

        String getDescription();

        int getIconRes();

    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        private final ItemToolsSearchBinding binding;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            // Binds to the inflated root so rows reach the label, description and icon without
            // lookups.
            binding = ItemToolsSearchBinding.bind(itemView);
        }
    }

    public ItemAdapter(Context context, List<ListItem> items, View.OnClickListener listener) {
        this.items = items;
        this.listener = listener;
        defaultIcon = !items.isEmpty() ? context.getDrawable(items.get(0).getIconRes()) : null;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        var item = items.get(position);
        holder.binding.label.setText(item.getTitle());
        // The description is hidden for null or empty text and made visible otherwise, because a
        // recycled holder may have hidden it.
        if (item.getDescription() != null && !item.getDescription().isEmpty()) {
            holder.binding.description.setVisibility(View.VISIBLE);
            holder.binding.description.setText(item.getDescription());
        } else {
            holder.binding.description.setVisibility(View.GONE);
        }
        holder.binding.icon.setImageDrawable(defaultIcon);
        // Set on every bind, so a recycled row never reports the item it showed before.
        holder.binding.getRoot().setTag(item);
        holder.binding.getRoot().setOnClickListener(listener);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemToolsSearchBinding binding = ItemToolsSearchBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        binding.icon.setVisibility(View.VISIBLE);
        return new ItemViewHolder(binding.getRoot());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
