/*
 * Text view that always stores its text as EDITABLE, which lets getText cast to Editable. A
 * half-transparent black monospace paint matching the text size is prepared when the view is
 * built.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {
    public Paint backgroundPaint;

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public final void initPaint() {
        Rect rect = new Rect();
        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.parseColor("#80000000"));
        backgroundPaint.setTextSize(getTextSize());
        backgroundPaint.setTypeface(Typeface.MONOSPACE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, BufferType.EDITABLE);
    }
    @Override
    public Editable getText() {
        return (Editable) super.getText();
    }
}
