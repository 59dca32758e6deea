/*
 * A vertical list that builds and attaches its own KeyAddonAdapter and LinearLayoutManager as soon
 * as it is constructed from layout.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.KeyAddonAdapter;

public class ModuleRecyclerView extends RecyclerView
{
    public ModuleRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setAdapter(new KeyAddonAdapter(context));
        setLayoutManager(new LinearLayoutManager(getContext()));
    }
}
