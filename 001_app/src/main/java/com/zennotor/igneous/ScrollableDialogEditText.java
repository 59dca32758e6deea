/*
 * A multi-line text field that keeps its parent from taking vertical drags while it can still
 * scroll in the drag's direction, so its own content scrolls inside a scrolling container.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class ScrollableDialogEditText extends EditText
{
    public ScrollableDialogEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        setOverScrollMode(OVER_SCROLL_ALWAYS);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        setVerticalScrollBarEnabled(true);
        setOnTouchListener(new View.OnTouchListener()
        {
            // lastY is reset when a gesture starts, so the first delta of a new gesture is measured
            // from that gesture's own first point.
            public float lastY;
            public float deltaY;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if(motionEvent.getActionMasked()==MotionEvent.ACTION_DOWN)lastY = motionEvent.getY();
                // Without focus the parent keeps its usual interception.
                if(!hasFocus())return false;
                // Moving the finger up gives a positive delta, which asks whether the text can
                // scroll down: from 300 to 280, deltaY is 20.
                deltaY = lastY-motionEvent.getY();
                lastY = motionEvent.getY();
                if(canScrollVertically((int)deltaY))
                    getParent().requestDisallowInterceptTouchEvent(true);
                else
                    getParent().requestDisallowInterceptTouchEvent(false);
                // Returning false leaves the touch to the EditText's normal handling.
                return false;
            }
        });
    }


}
