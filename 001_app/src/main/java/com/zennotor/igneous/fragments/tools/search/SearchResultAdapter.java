/*
 * Holds the search hits as a growing list and shows each one as its row text, with the match
 * highlighted and its location below. The fragment clears the list at the start of each search,
 * then appends batches of content hits and single name hits as they arrive, so rows appear in
 * arrival order. Each row carries its SearchResult as the view tag and shares one click listener,
 * which reads the tag back.
 */
package com.zennotor.igneous.fragments.tools.search;

import app.binding.ItemToolsSearchBinding;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zennotor.igneous.R;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchResultViewHolder> {
    private final List<SearchResult> results;
    private final View.OnClickListener clickListener;

    private final int highlightColor;
    private final int primaryColor;

    public static class SearchResult {
        /**
         * Holds the whole line for text hits or the file name for name hits. The highlight covers
         * column up to column+length within it.
         */
        private final String lineText;
        public final String filePath;
        /**
         * Holds the directory relative to the project for name hits and the full file path for
         * text hits.
         */
        private final String displayPath;
        private final int column;
        // Offset of the match from the start of the file, -1 for file name matches
        public final int offset;
        public final int length;

        public SearchResult(String lineText, String filePath, String displayPath, int column, int offset, int length) {
            this.lineText = lineText;
            this.filePath = filePath;
            this.displayPath = displayPath;
            this.column = column;
            this.offset = offset;
            this.length = length;
        }
    }

    public static class SearchResultViewHolder extends RecyclerView.ViewHolder {
        private final ItemToolsSearchBinding binding;

        public SearchResultViewHolder(View v) {
            super(v);
            binding = ItemToolsSearchBinding.bind(v);
        }
    }

    public SearchResultAdapter(Context context, View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        results = new ArrayList<>();
        highlightColor = context.getResources().getColor(R.color.colorPrimaryLight);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // The attribute is resolved with references followed, and its data is then taken as the
        // colour value.
        theme.resolveAttribute(R.attr.primary, typedValue, true);
        primaryColor = typedValue.data;
    }

    public void addResults(List<SearchResult> results) {
        // The size before adding is the first new position. For example, 5 rows plus 3 new ones
        // notify positions 5 to 7.
        int count = this.results.size();
        this.results.addAll(results);
        notifyItemRangeInserted(count, results.size());
    }

    public void addResult(SearchResult result) {
        results.add(result);
        notifyItemInserted(results.size() - 1);
    }

    public void clearResults() {
        results.clear();
        // A full refresh is used because every position goes away.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull SearchResultViewHolder holder, int position) {
        holder.binding.label.setTextColor(primaryColor);
        SearchResult searchResult = results.get(position);
        Spannable content = new SpannableString(searchResult.lineText);
        // Both spans cover the same range, so the matched text is coloured and bold.
        content.setSpan(new ForegroundColorSpan(highlightColor), searchResult.column, searchResult.column + searchResult.length, 0);
        content.setSpan(new StyleSpan(Typeface.BOLD), searchResult.column, searchResult.column + searchResult.length, 0);
        holder.binding.label.setText(content);
        holder.binding.description.setText(searchResult.displayPath);
        // The tag lets the shared click listener find which result was clicked.
        holder.binding.getRoot().setTag(searchResult);
        holder.binding.getRoot().setOnClickListener(clickListener);
    }

    @NonNull
    @Override
    public SearchResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tools_search, parent, false);
        return new SearchResultViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return results.size();
    }
}
