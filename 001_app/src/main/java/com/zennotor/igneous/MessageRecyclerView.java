/*
 * A RecyclerView whose adapter is a KeyMessageAdapter built by setupAdapter, and which always
 * measures at least as tall as the screen.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MessageRecyclerView extends RecyclerView
{
    public KeyMessageAdapter adapter;
    public final int screenHeight = getResources().getDisplayMetrics().heightPixels;

    public MessageRecyclerView(Context context, AttributeSet attrs)
    {

        super(context, attrs);
    }



    /**
     * adapter stays null until this runs, so callers must call it before reading adapter.
     */
    public void setupAdapter(BaseActivity context, FragmentManager fragmentManager, KeyMessageAdapter.ItemEventListener listener)
    {
        setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new KeyMessageAdapter(context, fragmentManager, listener);
        setAdapter(adapter);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height never goes below the screen: with a 1920 pixel screen and 600 measured, 1920 is
        // set.
        int minHeight = Math.max(screenHeight,getMeasuredHeight());
         setMeasuredDimension(getMeasuredWidth(),minHeight);

    }


}
