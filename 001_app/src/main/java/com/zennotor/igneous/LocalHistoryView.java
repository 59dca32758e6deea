package com.zennotor.igneous;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class LocalHistoryView extends ViewGroup
{
    public LocalHistoryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onLayout(boolean b, int i, int i1, int i2, int i3)
    {
        // Only the first two children are placed: the first in the top half, the second in the
        // bottom half. With getHeight() at 800 the split falls at 400. Later children are measured
        // but never laid out.
        for(int index=0; index < getChildCount(); index++)
        {
            View child = getChildAt(index);
            if(index == 0)
            {
                child.layout(0,0,getWidth(),getHeight()/2);
            }
            if(index == 1)
            {
                child.layout(0,getHeight()/2,getWidth(),getHeight());
            }
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every child is measured with this view's own specs.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

    }
}
