/*
 * Vertical list showing a ProjectSearchAdapter made for this view; its layout manager always
 * reports that it can scroll vertically.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ProjectSearchAdapter;

public class DependencySearchView extends RecyclerView {

    public final LinearLayoutManager llManager;

    public final ProjectSearchAdapter searchAdapter = new ProjectSearchAdapter(this);

    public DependencySearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        llManager = new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        };
        llManager.setOrientation(RecyclerView.VERTICAL);
        setLayoutManager(llManager);
        setAdapter(searchAdapter);
    }
}
