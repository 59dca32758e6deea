/*
 * Shows the symbol keys listed in the toolbar_bottom string array as a horizontally scrolling row,
 * with SymbolKeyAdapter binding each item.
 */
package com.zennotor.igneous.screen.main;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennotor.igneous.R;

public class SymbolListView extends RecyclerView {

	public LinearLayoutManager layoutManager;
	public SymbolKeyAdapter adapter;

	public SymbolListView(Context context, AttributeSet attrs) {

		super(context, attrs);
		initViews(context);
	}

	public final void initViews(Context context) {

		// The adapter and layout manager are set up in the constructor, so the list is ready
		// before its first layout pass.
		adapter = new SymbolKeyAdapter(context.getResources().getStringArray(R.array.toolbar_bottom), context);
		layoutManager = new LinearLayoutManager(context);
		layoutManager.setOrientation(RecyclerView.HORIZONTAL);
		setLayoutManager(layoutManager);
		setAdapter(adapter);

		DividerItemDecoration space = new DividerItemDecoration(context, LinearLayoutManager.HORIZONTAL);
		space.setDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.symbol_toolbar_divider));
	}
}
