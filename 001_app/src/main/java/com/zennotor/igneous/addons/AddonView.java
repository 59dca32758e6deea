/*
 * A vertical RecyclerView of addons. initialize must be called before it shows anything, because
 * the adapter and the layout manager are created only there.
 */
package com.zennotor.igneous.addons;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AddonView extends RecyclerView {

    public AddonAdapter adapter;

    public LinearLayoutManager layoutManager;


    public AddonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(Context context) {

        // The adapter reads string resources and theme attributes through this view.
        adapter = new AddonAdapter(this);


        layoutManager = new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        };
        // 1 is RecyclerView.VERTICAL.
        layoutManager.setOrientation(1);
        setLayoutManager(layoutManager);
        setAdapter(adapter);

    }

}
