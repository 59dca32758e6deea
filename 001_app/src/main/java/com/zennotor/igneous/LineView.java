/*
 * A TextView that adds R.attr.state_selected to its drawable state while its selected flag is set,
 * so state-list drawables can style a selected line.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class LineView extends TextView
{
    public final int[]selectedState = new int[]{
            R.attr.state_selected,
    };

    public boolean selected = false;
    public LineView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace)
    {
        // One extra slot is reserved so mergeDrawableStates has room for the single selectedState
        // entry.
        final int[] drawableState = super.onCreateDrawableState(extraSpace+1);
        if(selected){
            mergeDrawableStates(drawableState,selectedState);
        }
        return drawableState;
    }

    public void setStateSelected(boolean selected)
    {
        // An unchanged state returns early without refreshing.
        if (this.selected == selected) return;
        this.selected = selected;
        setSelected(selected);
        refreshDrawableState();
    }

}
