/*
 * Draws text with an outline by rendering it twice per frame: first as ordinary filled text in the
 * view's own colors, then again as a stroke in the outline color on top, and afterwards restores
 * the fill style and the original colors.
 */
package com.tellalio.starplayer.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class OutlineTextView extends AppCompatTextView {
    /**
     * When false, the second pass keeps the fill style and the text color and only sets the stroke
     * width to 0, so no outline appears.
     */
    private boolean strokeEnabled = true;
    private float strokeWidth = 2.0f;
    private int strokeColor = Color.BLACK;

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // do the outline/stroke
        ColorStateList originalTextColor = getTextColors();
        if (strokeEnabled) {
            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setStrokeWidth(strokeWidth);
            setTextColor(strokeColor);
        } else {
            getPaint().setStrokeWidth(0);
        }

        // Second pass: with the stroke settings applied, this draws the outline over the filled
        // text from the first pass.
        super.onDraw(canvas);

        // restore the original paint style and text color

        getPaint().setStyle(Paint.Style.FILL);
        // Going back to FILL and the saved colors makes the next frame's first pass draw normal
        // text again.
        setTextColor(originalTextColor);

    }

    public void setStrokeEnabled(boolean enabled) {
        this.strokeEnabled = enabled;
    }
}
