/*
 * Lays out the tab title views in a row and paints beneath them a thick underline for the selected
 * tab, a thin border along the bottom and short vertical dividers between titles. The owner feeds
 * the pager's scroll state in through setScrollPosition, and onDraw uses it to slide the underline
 * and blend its color toward the next tab. Colors come from a TabColorizer: a custom one set with
 * setCustomTabColorizer wins, and setIndicatorColors or setDividerColors drop it and fall back to
 * the built-in cycling colorizer.
 */
package com.tellalio.starplayer.vlc.gui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.tellalio.starplayer.R;

class TabIndicatorView extends LinearLayout {

    private final int borderThickness;
    private final Paint borderPaint;
    private final int borderColor;


    private final int indicatorThickness;
    private final Paint indicatorPaint;

    private final float dividerHeightRatio;
    private final Paint dividerPaint;

    private final SimpleTabColorizer defaultColorizer;

    /**
     * Index of the tab the pager is on, and how far, from 0 to 1, it has scrolled toward the next
     * one.
     */
    private int selectedPosition;
    private float positionOffset;

    private SlidingTabLayout.TabColorizer colorizer;

    TabIndicatorView(Context context) {
        this(context, null);
    }

    TabIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A ViewGroup skips onDraw by default; without this call nothing below would be painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue colorValueForeground = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, colorValueForeground, true);
        // The theme's foreground color, used only to derive the default divider color.
        int baseColorPrimary = colorValueForeground.data;


        borderColor = withAlpha(getResources().getColor(R.color.darkorange), (byte) 240);

        defaultColorizer = new SimpleTabColorizer();
        defaultColorizer.setIndicatorColors(0xFF33B5E5);
        defaultColorizer.setDividerColors(withAlpha(baseColorPrimary, (byte) 32));


        // Sizes are given in dp and turned into pixels; at density 2.0 the border is 4 px and the
        // underline is 16 px.
        borderThickness = (int) (2 * density);
        borderPaint = new Paint();
        borderPaint.setColor(borderColor);

        indicatorThickness = (int) (8 * density);

        indicatorPaint = new Paint();

        // Dividers take half the view's height and are centred vertically.
        dividerHeightRatio = 0.5f;

        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int) (1 * density));
    }

    void setScrollPosition(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        // Forces a redraw so the underline follows the scroll.
        invalidate();
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer tabColorizer) {
        colorizer = tabColorizer;
        invalidate();
    }

    void setIndicatorColors(int... colors) {
        // Setting colors directly discards any custom colorizer, so the defaults apply again.
        colorizer = null;
        defaultColorizer.setIndicatorColors(colors);
        invalidate();
    }

    void setDividerColors(int... colors) {
        colorizer = null;
        defaultColorizer.setDividerColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // The ratio is clamped to 0..1 before scaling; at a height of 48 px and a ratio of 0.5
        // this gives 24 px.
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeightRatio), 1f) * height);
        final SlidingTabLayout.TabColorizer tabColorizer = colorizer != null ? colorizer : defaultColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            // selectedPosition must be a valid child index here.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Interpolation happens only while scrolling and only when a next tab exists; the last
            // tab keeps its own bounds.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // A ratio of 1 gives nextColor, so at an offset of 0.25 the color is one
                    // quarter the next tab's and three quarters the current one's.
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation of the edges: with current left 0, next left 200 and offset
                // 0.25, left becomes 50.
                left = (int) (positionOffset * nextTitle.getLeft() + (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() + (1.0f - positionOffset) * right);
            }

            indicatorPaint.setColor(color);

            // Fills the bottom indicatorThickness pixels; the border drawn afterwards paints over
            // its lowest part.
            canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
        }

        // Border line along the bottom of the whole strip
        canvas.drawRect(0, height - borderThickness, getWidth(), height, borderPaint);

        // Vertical separators between the titles
        int separatorTop = (height - dividerHeightPx) / 2;
        // One divider at the right edge of each title except the last, so n titles get n-1
        // dividers.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    /**
     * Default colorizer that cycles through fixed indicator and divider color arrays.
     */
    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] indicatorColors;
        private int[] dividerColors;

        @Override
        public final int getDividerColor(int position) {
            // Positions wrap around the array; with 3 colors, position 4 uses index 1.
            return dividerColors[position % dividerColors.length];
        }

        @Override
        public final int getIndicatorColor(int position) {
            return indicatorColors[position % indicatorColors.length];
        }

        void setDividerColors(int... colors) {
            dividerColors = colors;
        }

        void setIndicatorColors(int... colors) {
            indicatorColors = colors;
        }
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
     *              0.0 will return {@code color2}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // The alpha of both inputs is ignored, and the result is always fully opaque.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static int withAlpha(int color, byte alpha) {
        // Keeps the color's RGB and replaces only its alpha.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
