/*
 * LinearLayout that is never narrower than the screen and returns its title text from toString().
 */
package com.zennotor.igneous;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MessageOverview  extends LinearLayout
{
    public final int screenWidth = getResources().getDisplayMetrics().widthPixels;
    public TextView titleView;

    public MessageOverview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Children are not attached yet in the constructor, so the lookup of R.id.text1, then
        // R.id.text, is posted to run later.
        post(this::loadTitleView);
    }

    private void loadTitleView(){
        titleView = (TextView) findViewById(R.id.text1);
        if(titleView == null)titleView=(TextView)findViewById(R.id.text);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        // Width is the largest of the measured width, the spec size and the screen width: with
        // 500, 720 and 1080 it becomes 1080.
        setMeasuredDimension(Math.max(getMeasuredWidth(), Math.max(widthSize,screenWidth)),getMeasuredHeight());
    }

    @Override
    public String toString()
    {
        if(titleView != null)
            return titleView.getText().toString();
        return super.toString();
    }
}
