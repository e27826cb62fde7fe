/*
 * Lets the user pick a colour by touching stacked horizontal bars for hue, saturation and value,
 * plus alpha when enabled, with a swatch of the result in a row below them. The state is the hsv
 * array and the alpha int. setColor fills both from a colour, a touch writes one component from
 * the x position, and getColor rebuilds the colour. onDraw and onTouchEvent split the height into
 * barCount() + 1 equal rows the same way, so a touched row is always the bar drawn there.
 */
package com.tellalio.starplayer.vlc.gui.video.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour with horizontal bars: hue, saturation, brightness and, when enabled, alpha. The
 * bottom band shows the colour picked so far.
 */
public class ColorPickerView extends View {

    /**
     * Hue in degrees 0..360, saturation and value in 0..1; the start is fully saturated,
     * full-brightness red.
     */
    private final float[] hsv = new float[] {0f, 1f, 1f};
    private int alpha = 0xff;
    private boolean alphaEnabled = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setColor(Color.WHITE);
        markerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setColor(int color) {
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    public int getColor() {
        // Alpha is kept while disabled but ignored, so the colour is opaque unless the alpha bar
        // is on.
        return Color.HSVToColor(alphaEnabled ? alpha : 0xff, hsv);
    }

    public void setAlphaEnabled(boolean enabled) {
        alphaEnabled = enabled;
        invalidate();
    }

    private int barCount() {
        return alphaEnabled ? 4 : 3;
    }

    /** Colours along bar i, from left to right, and the marker position on it (0..1). */
    private int[] barColors(int i) {
        if (i == 0) {
            // Seven stops at 0, 60, ... 360 degrees; the last stop equals the first, so the bar
            // starts and ends at red.
            int[] colors = new int[7];
            for (int k = 0; k < colors.length; k++) {
                colors[k] = Color.HSVToColor(new float[] {k * 60f, 1f, 1f});
            }
            return colors;
        }
        // Clones so each gradient end varies one component while the live hsv stays unchanged.
        float[] from = hsv.clone();
        float[] to = hsv.clone();
        if (i == 1) {
            from[1] = 0f;
            to[1] = 1f;
        } else if (i == 2) {
            from[2] = 0f;
            to[2] = 1f;
        } else {
            // Alpha bar: the current colour running from fully transparent to opaque.
            return new int[] {Color.HSVToColor(0, hsv), Color.HSVToColor(0xff, hsv)};
        }
        return new int[] {Color.HSVToColor(from), Color.HSVToColor(to)};
    }

    private float barValue(int i) {
        // Hue is scaled to 0..1 for the marker; 180 degrees gives 0.5, drawn at mid-width.
        if (i == 0) return hsv[0] / 360f;
        if (i < 3) return hsv[i];
        return alpha / 255f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int rows = barCount() + 1;
        float rowHeight = getHeight() / (float) rows;
        float width = getWidth();
        for (int i = 0; i < barCount(); i++) {
            // Each bar is inset by 15% of the row height at top and bottom, leaving a gap between
            // rows.
            float top = i * rowHeight + rowHeight * 0.15f;
            float bottom = (i + 1) * rowHeight - rowHeight * 0.15f;
            paint.setShader(new LinearGradient(0, 0, width, 0, barColors(i), null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, top, width, bottom, paint);
            float x = barValue(i) * width;
            canvas.drawLine(x, top, x, bottom, markerPaint);
        }
        paint.setShader(null);
        paint.setColor(getColor());
        canvas.drawRect(0, barCount() * rowHeight + rowHeight * 0.15f, width, getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Same row split as onDraw; with 3 bars and a 400 px tall view each row is 100 px, so y =
        // 250 gives row 2, the value bar, and y = 350 falls on the swatch and is ignored.
        int row = (int) (event.getY() / (getHeight() / (float) (barCount() + 1)));
        if (row >= barCount() || getWidth() == 0) {
            return true;
        }
        // Clamped so a drag past either edge stays at 0 or 1.
        float value = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
        if (row == 0) {
            hsv[0] = value * 360f;
        } else if (row < 3) {
            hsv[row] = value;
        } else {
            // A value of 1 gives 255, full opacity.
            alpha = (int) (value * 255);
        }
        invalidate();
        return true;
    }
}
