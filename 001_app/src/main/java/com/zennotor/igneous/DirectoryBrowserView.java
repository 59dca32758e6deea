/*
 * A vertical RecyclerView that creates its own layout manager and DirectoryBrowserAdapter when
 * constructed, so users only fill adapter.entries and set adapter.listener.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DirectoryBrowserView extends RecyclerView
{
    public final LinearLayoutManager layoutManager;
    /**
     * Field initializers run after the super constructor, so the adapter exists before the
     * constructor body attaches it with setAdapter.
     */
    public final DirectoryBrowserAdapter adapter = new DirectoryBrowserAdapter(this);
    public DirectoryBrowserView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        // Anonymous subclass whose canScrollVertically() always returns true.
        layoutManager = new LinearLayoutManager(context)
        {
            @Override
            public boolean canScrollVertically()
            {
                return true;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        setLayoutManager(layoutManager);
        setAdapter(adapter);

    }
}
