/*
 * Text field that draws an underline along its bottom edge, in one color while focused and another
 * otherwise. The colors come from the lineColorNormal and lineColorFocus attributes.
 * onFocusChanged stores the focus state and invalidates, so onDraw repaints the line in the
 * matching color.
 */
package com.galdelio.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

import com.galdelio.common.R;

@SuppressLint("AppCompatCustomView")
public class LineEditText extends EditText {

    private Paint linePaint;
    private boolean focused;
    private int focusColor;
    private int normalColor;

    public LineEditText(Context context) {
        super(context);
        // This constructor reads no attributes, so both colors stay 0, fully transparent, and the
        // line does not show.
        linePaint = new Paint();
    }

    public LineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public LineEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.LineEditText);
        linePaint = new Paint();
        int len = array.getIndexCount();
        int index;
        for (int i = 0; i < len; ++i) {
            index = array.getIndex(i);
            if (index == R.styleable.LineEditText_lineColorNormal) {
                // Only attributes actually set appear in this loop, so an unset color keeps the
                // field default of 0.
                normalColor = array.getColor(index, 0x00000fff);
            } else if (index == R.styleable.LineEditText_lineColorFocus) {
                focusColor = array.getColor(index, 0x00000fff);
            }
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke width is left at 0, which Paint draws as a one-pixel hairline.
        linePaint.setStyle(Paint.Style.STROKE);
        if (focused) {
            linePaint.setColor(focusColor);
        } else {
            linePaint.setColor(normalColor);
        }
        // Drawn after super.onDraw so the line sits over the background and text at y = height -
        // 1.
        canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, linePaint);
    }


    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        this.focused = focused;
        invalidate();
    }
}
