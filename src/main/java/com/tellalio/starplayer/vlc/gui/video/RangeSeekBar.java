/*
 * Draws a horizontal playback bar on an ImageView: a background strip, a gradient fill for the
 * elapsed part, and, when thumbs are shown, a min thumb above and a max thumb below the strip with
 * a shaded stretch between the current position and the max thumb. The min, max and current
 * positions are kept as fractions from 0 to 1 of trackRect's width. These fractions are turned
 * into pixels for drawing, and into time values through duration for labels and listeners. A touch
 * goes ACTION_DOWN → getPressedThumb → moveThumbTo on down, move and up, which updates one
 * fraction and notifies ChangeListener (current position) or RangeChangeListener (min/max).
 * setDuration with a positive value must come before setProgress, range changes or listener calls
 * have any effect. setThumbsVisible rebuilds the layout rectangles from getWidth(), so it needs a
 * laid-out view.
 */
package com.tellalio.starplayer.vlc.gui.video;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import com.tellalio.starplayer.R;
import app.device.LogHelper;
import app.lecture.LectureResourceIds;
import util.TimeFormat;

/**
 * @desciption : ImageView 상속 rangebar
 */
public class RangeSeekBar extends ImageView {
    /**
     * Receives the current position in duration units, plus the start and end of a drag on the bar
     * itself. Each call happens only when duration is positive and the pressed thumb is CURRENT.
     */
    public interface ChangeListener {
        public void onRangeValueChanged(RangeSeekBar bar, int value);
        public void onStartTrackingTouch(RangeSeekBar bar);
        public void onStopTrackingTouch(RangeSeekBar bar);
    }
    /**
     * Receives the values from getSelectedMinValue and getSelectedMaxValue while a range thumb is
     * dragged and when it is released. fromMin is true when the min thumb moved. Calls happen only
     * while thumbs are shown.
     */
    public interface RangeChangeListener {
        public void onValuesChanging(RangeSeekBar rangeSeekBar, int minValue, int maxValue,
                                     boolean fromMin);
        public void onValuesChanged(RangeSeekBar rangeSeekBar, int minValue, int maxValue,
                                     boolean fromMin);
    }

    /**
     * Fallback colors used when no AttributeSet is given. The background and progress colors are
     * also used whenever no matching drawable was supplied.
     */
    public static final int DEFAULT_SELECTED_COLOR = Color.argb(160, 238, 50, 51);
    public static final int DEFAULT_BACKGROUND_COLOR = Color.argb(255, 108, 116, 118);
    public static final int DEFAULT_PROGRESS_COLOR = Color.argb(160, 0xA0, 0xA0, 0xA0);

    /**
     * Colors laid left to right across the elapsed part of the strip.
     */
    public static final int[] GRADIENT_COLORS = new int[] {0xa0dd203b, 0xa0f03734, 0xa0dd203b,};

    /**
     * MIN and MAX are the range handles. CURRENT means the strip itself was touched, which moves
     * the playback position.
     */
    private static enum Thumb {
        MIN, MAX, CURRENT;
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Double copies of absoluteMin and absoluteMax, used by the conversions between values and
     * fractions.
     */
    private double rangeMin;
    private double rangeMax;

    /**
     * Fractions of the track width. The setters keep min ≤ max, and keep (int)(min*duration) below
     * (int)(max*duration).
     */
    private double normalizedMin = 0.0;
    private double normalizedMax = 1.0;
    private double normalizedCurrent = 0.0;

    /**
     * Starts at -1, which no sent value can equal, so the first value of a drag is always
     * delivered.
     */
    private int lastSentValue = -1;
    private Thumb pressedThumb = null;
    private boolean notifyWhileDragging = false;
    private ChangeListener changeListener;
    private RangeChangeListener rangeListener;

    /**
     * Position of the last ACTION_DOWN.
     */
    private float touchX;
    private float touchY;
    private int touchSlop;

    /**
     * Pointer id captured at ACTION_DOWN. moveThumbTo looks it up in every later event of the
     * gesture.
     */
    private int activePointerId = 255;
    private boolean isDragging;

    /**
     * True when only the progress strip is shown with no range thumbs. setThumbsVisible flips it.
     */
    private boolean isProgressOnly;
    private boolean showLabels;
    private boolean showTextAboveThumbs;

    /**
     * Top y of the min thumb. It is pushed down to leave a text row when labels above the thumbs
     * are enabled.
     */
    private int thumbY;
    private float thumbWidth = 60;
    private float thumbHeight = 60;
    /**
     * Taken from the final min thumb bitmap and used to centre both thumbs.
     */
    private float thumbHalfWidth;
    private float thumbHalfHeight;
    /**
     * Horizontal gap between each view edge and the track. It equals horizontalPadding, plus
     * thumbHalfWidth while thumbs are visible.
     */
    private float sideInset;
    private float horizontalPadding;
    private float barHeight;
    private float progressHeight;

    /**
     * -1 until setDuration is called. It must be positive before progress, range conversion or
     * listeners work.
     */
    private int duration = -1;
    /**
     * Range ends in the same units as duration: setAbsoluteRange divides them by duration to get
     * fractions. resetAbsoluteRange sets them to -2 and -1.
     */
    private int absoluteMin;
    private int absoluteMax;

    private int selectedColor;
    private int backgroundColor;
    private int progressColor;
    private int textColor;
    private int textSize;
    private int textPadding;

    /**
     * barRect is the whole control area (label row, thumbs, strip). trackRect is the line that
     * fractions map onto. backgroundRect is the strip. selectedRect is the elapsed fill.
     * currentRect runs from the current position to the max thumb.
     */
    private RectF barRect;
    private RectF trackRect;
    private RectF backgroundRect;
    private RectF selectedRect;
    private RectF currentRect;

    /**
     * Formatted duration drawn at the right end. It stays null until setDuration runs, which
     * suppresses both time labels.
     */
    private String maxLabel;

    private GradientDrawable selectedDrawableGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, GRADIENT_COLORS);
    private Drawable backgroundDrawable = null;
    private Drawable progressDrawable = null;

    /**
     * Bitmaps for each thumb state. Any state not supplied by attributes falls back to a bundled
     * image in initFromAttributes.
     */
    private Bitmap minThumbNormal;
    private Bitmap minThumbPressed;
    private Bitmap minThumbAlt;
    private Bitmap maxThumbNormal;
    private Bitmap maxThumbPressed;
    private Bitmap maxThumbAlt;
    private boolean useAltThumbs;
    /**
     * Reused by onDraw to give drawables integer bounds without allocating on every frame.
     */
    private Rect tempRect = new Rect();

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    /**
     * Called once a press is accepted, so a scrolling parent cannot take over the MOVE and UP
     * events of the drag.
     */
    private void disallowParentIntercept() {
        // 상위 Parent가 touchEvent를 처리하지 않도록 설정
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Picks the alt bitmap when alternate is set and useAltThumbs is off, otherwise the normal or
     * pressed bitmap. MIN is drawn with its top at thumbY, above the track. MAX is drawn with its
     * top at the strip bottom, below it. CURRENT selects no bitmap, so nothing is drawn for it.
     */
    private void drawThumb(float screenCoordinate, boolean pressed, Canvas canvas,
                           Thumb whichThumb, boolean alternate) {
        Bitmap buttonToDraw = null;

        // 썸 type에 맞는 그림 선택
        if (!useAltThumbs && alternate) {
            if (whichThumb == Thumb.MIN) {
                buttonToDraw = minThumbAlt;
            } else if (whichThumb == Thumb.MAX) {
                buttonToDraw = maxThumbAlt;
            }
        } else {
            if (whichThumb == Thumb.MIN) {
                buttonToDraw = pressed ? minThumbPressed : minThumbNormal;
            } else if (whichThumb == Thumb.MAX) {
                buttonToDraw = pressed ? maxThumbPressed : maxThumbNormal;
            }
        }

        // 썸 type 종류에 따른 위치값 계산
        if (buttonToDraw != null) {
            float y = 0;
            if (whichThumb == Thumb.MIN) {
                y = thumbY;
            } else if (whichThumb == Thumb.MAX) {
                y = backgroundRect.bottom;
            }
            // Subtracting half the thumb width centres the bitmap on the position.
            canvas.drawBitmap(buttonToDraw, screenCoordinate - thumbHalfWidth, y, paint);
        }
    }

    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is rendered into a new ARGB
     * bitmap the size of its bounds, or its intrinsic size when the bounds are empty. A size of
     * zero or less becomes 1, so a drawable with intrinsic size -1 and empty bounds yields a 1x1
     * bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bmp;
        if (drawable instanceof BitmapDrawable) {
            bmp = ((BitmapDrawable)drawable).getBitmap();
        } else {
            int intrinsicWidth = !drawable.getBounds().isEmpty() ? drawable.getBounds().width()
                    : drawable.getIntrinsicWidth();

            if (intrinsicWidth <= 0) {
                intrinsicWidth = 1;
            }
            int intrinsicHeight = !drawable.getBounds().isEmpty() ? drawable.getBounds().height()
                    : drawable.getIntrinsicHeight();
            if (intrinsicHeight <= 0) {
                intrinsicHeight = 1;
            }
            bmp = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bmp);
            // Overwrites the drawable's bounds so it fills the new bitmap exactly.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bmp;
    }

    // normalized 값을 이용해 눌린 썸 판별
    private Thumb getPressedThumb(float touchX, float touchY) {
        boolean minThumbTouched = isInThumbZone(touchX, touchY, normalizedMin, true);
        boolean maxThumbTouched = isInThumbZone(touchX, touchY, normalizedMax, false);
        Thumb touchedThumb;
        if (minThumbTouched) {
            touchedThumb = Thumb.MIN;
        } else if (maxThumbTouched) {
            touchedThumb = Thumb.MAX;
        } else if (touchY <= backgroundRect.bottom + backgroundRect.height() * 1.0f) {
            touchedThumb = Thumb.CURRENT;
        } else {
            return null;
        }
        return touchedThumb;
    }

    /**
     * Reads styled attributes by index, or uses defaults when attrs is null. It then fills every
     * thumb bitmap still missing and builds the progress-only layout rectangles. It must finish
     * before the first draw or touch, because every other method uses the rectangles and bitmaps
     * it creates.
     */
    private void initFromAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            resetAbsoluteRange();
            horizontalPadding = TimeFormat.dpToPx(18);  // dp to pixel
            barHeight = TimeFormat.dpToPx(1);

            selectedColor = DEFAULT_SELECTED_COLOR;
            backgroundColor = DEFAULT_BACKGROUND_COLOR;
            progressColor = DEFAULT_PROGRESS_COLOR;
            showTextAboveThumbs = true;
            textColor = Color.WHITE;
            useAltThumbs = false;
        } else {
            // The TypedArray is recycled in the finally block, so it is released even if reading
            // an attribute throws.
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    LectureResourceIds.styleableIds,
                    0, 0);
            try {
                // The fallbacks -2 and -1 match resetAbsoluteRange.
                setAbsoluteRange(a.getInt(1, -2),
                        a.getInt(0, -1));
                showTextAboveThumbs =
                        a.getBoolean(24, false);
                textColor = a.getColor(15,
                        Color.WHITE);
                isProgressOnly = a.getBoolean(14,
                        true);
                showLabels = a.getBoolean(13, true);
                horizontalPadding = a.getDimensionPixelSize(10, 18);
                thumbWidth = a.getDimensionPixelSize(18, 60);
                thumbHeight = a.getDimensionPixelSize(23, 60);
                barHeight = a.getDimensionPixelSize(5, 1);
                progressHeight = a.getDimensionPixelSize(7, 1);
                selectedColor = a.getColor(3,
                        DEFAULT_SELECTED_COLOR);
                backgroundColor = a.getColor(8,
                        DEFAULT_BACKGROUND_COLOR);
                progressColor = a.getColor(11,
                        DEFAULT_PROGRESS_COLOR);
                // Alpha 170 of 255 leaves the strip drawables partly see-through.
                backgroundDrawable = a.getDrawable(9);
                if (backgroundDrawable != null) {
                    backgroundDrawable.setAlpha(170);
                }
                progressDrawable = a.getDrawable(12);
                if (progressDrawable != null) {
                    progressDrawable.setAlpha(170);
                }
                Drawable minThumbDrawable = a.getDrawable(20);
                if (minThumbDrawable != null) {
                    minThumbNormal = drawableToBitmap(minThumbDrawable);
                }
                Drawable minThumbAltDrawable = a.getDrawable(17);
                if (minThumbAltDrawable != null) {
                    minThumbAlt = drawableToBitmap(minThumbAltDrawable);
                }
                Drawable minThumbPressedDrawable = a.getDrawable(22);
                if (minThumbPressedDrawable != null) {
                    minThumbPressed = drawableToBitmap(minThumbPressedDrawable);
                }
                Drawable maxThumbDrawable = a.getDrawable(19);
                if (maxThumbDrawable != null) {
                    maxThumbNormal = drawableToBitmap(maxThumbDrawable);
                }
                Drawable maxThumbAltDrawable = a.getDrawable(16);
                if (maxThumbAltDrawable != null) {
                    maxThumbAlt = drawableToBitmap(maxThumbAltDrawable);
                }
                Drawable maxThumbPressedDrawable = a.getDrawable(21);
                if (maxThumbPressedDrawable != null) {
                    maxThumbPressed = drawableToBitmap(maxThumbPressedDrawable);
                }
                useAltThumbs = a.getBoolean(2, false);
            } finally {
                a.recycle();
            }
        }
        // Each missing thumb state is decoded from the start image (min) or the end image (max)
        // and scaled to the thumb size. Pressed and alt states that fall back here look the same
        // as the normal state.
        int intHeight = (int)thumbHeight;
        int intWidth = (int)thumbWidth;
        if (minThumbNormal == null) {
            minThumbNormal = BitmapFactory.decodeResource(getResources(),
                    R.drawable.range_seek_bar_thumb_start);
            minThumbNormal = Bitmap.createScaledBitmap(minThumbNormal, intHeight, intWidth, true);
        }
        if (minThumbPressed == null) {
            minThumbPressed = BitmapFactory.decodeResource(getResources(),
                    R.drawable.range_seek_bar_thumb_start);
            minThumbPressed = Bitmap.createScaledBitmap(minThumbPressed, intHeight, intWidth, true);
        }
        if (minThumbAlt == null) {
            minThumbAlt = BitmapFactory.decodeResource(getResources(),
                    R.drawable.range_seek_bar_thumb_start);
            minThumbAlt = Bitmap.createScaledBitmap(minThumbAlt, intHeight, intWidth, true);
        }
        if (maxThumbNormal == null) {
            maxThumbNormal = BitmapFactory.decodeResource(getResources(),
                    R.drawable.range_seek_bar_thumb_end);
            maxThumbNormal = Bitmap.createScaledBitmap(maxThumbNormal, intHeight, intWidth, true);
        }
        if (maxThumbPressed == null) {
            maxThumbPressed = BitmapFactory.decodeResource(getResources(),
                    R.drawable.range_seek_bar_thumb_end);
            maxThumbPressed = Bitmap.createScaledBitmap(maxThumbPressed, intHeight, intWidth, true);
        }
        if (maxThumbAlt == null) {
            maxThumbAlt = BitmapFactory.decodeResource(getResources(),
                    R.drawable.range_seek_bar_thumb_end);
            maxThumbAlt = Bitmap.createScaledBitmap(maxThumbAlt, intHeight, intWidth,
                    true);
        }

        thumbHalfWidth = 0.5f * minThumbNormal.getWidth();
        thumbHalfHeight = 0.5f * minThumbNormal.getHeight();

        // Copies the absolute range just read into rangeMin and rangeMax for the conversions.
        syncRangeValues();

        textSize = TimeFormat.dpToPx(14);
        textPadding = TimeFormat.dpToPx(8);
        thumbY = 0;
        // Reserves a label row above the min thumb: text size plus 8dp plus textPadding, so 14+8+8
        // = 30dp with these values.
        if (showTextAboveThumbs) {
            thumbY += textSize + TimeFormat.dpToPx(8) + textPadding;
        }
        sideInset = horizontalPadding;
        // getWidth() is still 0 while the view is being constructed, so these right edges are
        // provisional. onDraw resets the horizontal edges of the track and strip every frame, and
        // setThumbsVisible rebuilds all of them.
        barRect = new RectF(sideInset, 0, getWidth() - sideInset, barHeight);
        trackRect =new RectF(barRect);

        backgroundRect = new RectF(trackRect);
        backgroundRect.bottom = progressHeight;
        // Zero width at the left edge. onDraw sets the real edges.
        selectedRect = new RectF(backgroundRect.left, backgroundRect.top, backgroundRect.left,
                backgroundRect.bottom);
        currentRect = new RectF(selectedRect);

        setFocusable(true);
        setFocusableInTouchMode(true);

        ViewConfiguration vc = ViewConfiguration.get(getContext());
        touchSlop = vc.getScaledTouchSlop();
    }

    /**
     * The horizontal tolerance is thumbHeight*1.3 on either side of the thumb centre, so 78px for
     * a 60px thumb. The upper row covers everything above the track line, because barRect.top is
     * 0. The lower row lies between the strip bottom and the bar bottom.
     */
    private boolean isInThumbZone(float x, float y, double normalizedThumbValue,
                                  boolean inUpperArea) {
        float pixelThumbValue = normalizedToPixel(normalizedThumbValue);
        float pixelDistanceFromTouch = Math.abs(x - pixelThumbValue);

        // 위쪽 썸은 트랙 위, 아래쪽 썸은 배경 아래 영역에서만 판별
        boolean inThumbRow = inUpperArea ? y <= trackRect.top - barRect.top
                : backgroundRect.bottom < y && y <= barRect.bottom;

        return (pixelDistanceFromTouch <= thumbHeight * 1.3f) && inThumbRow;
    }

    /**
     * True only when the min fraction is non-negative and strictly below the max. Thumbs and their
     * labels are drawn only then.
     */
    private boolean isValidRange() {
        return normalizedMin >= 0.0 && normalizedMin < normalizedMax;
    }

    /**
     * In thumb mode with CURRENT pressed, the touch must map inside [min, max]. For example, with
     * min 0.2 and max 0.6, a touch at 0.7 is rejected. Every other case passes. ACTION_DOWN uses
     * this to refuse a press, and moveThumbTo uses it to stop the current position from leaving
     * the range.
     */
    private boolean isValidCurrentPosition(float x) {
        if (!isProgressOnly && pressedThumb == Thumb.CURRENT) {
            double normalized = pixelToNormalized(x);
            if (normalizedMin <= normalized && normalized <= normalizedMax) {
                return true;
            } else {
                return false;
            }
        } else {
           return true;
        }
    }

    /**
     * Maps linearly onto rangeMin..rangeMax and rounds to hundredths, but the int cast then
     * truncates. For example, with range 0..1000, 0.3337 gives 333.7, which becomes 333.
     */
    private int normalizedToValue(double normalized) {
        double preciseValue = rangeMin + normalized * (rangeMax - rangeMin);
        return (int)(Math.round((preciseValue * 100)) / 100d);
    }

    /**
     * 0 maps to trackRect.left and 1 maps to trackRect.right.
     */
    private float normalizedToPixel(double normalized) {
        return (float)(trackRect.left + normalized * (trackRect.width()));
    }

    // position of x in pixel to normalized between 0.0 and 1.0
    private double pixelToNormalized(float x) {
        // The width is truncated to int. A track no wider than two side insets, for example before
        // layout, yields 0 instead of dividing. With left 30 and width 600, x 330 gives 0.5 and x
        // 10 clamps to 0.
        int width = (int)(trackRect.width());
        if (width <= sideInset * 2) {
            return 0.0;
        } else {
            return Math.min(1d, Math.max(0d, (x - trackRect.left) / (width)));
        }
    }

    /**
     * Rounds duration*current to the nearest unit, so 60000*0.50001 gives 30001. The value is sent
     * only when it differs from the last one sent, so small moves within one unit produce no
     * repeated calls.
     */
    private void notifyCurrentChanged() {
        if (duration > 0 && changeListener != null && pressedThumb != null
                && Thumb.CURRENT.equals(pressedThumb)) {
            int value = (int)(duration * normalizedCurrent + 0.5);
            if (lastSentValue != value) {
                LogHelper.logErrorSkipped(true, "RangeSeekBar", "sendToChangeListener >> " + value);
                changeListener.onRangeValueChanged(this, value);
            }
            lastSentValue = value;
        }
    }

    /**
     * Reached through beginTracking. It fires only for a drag on the bar itself with a positive
     * duration.
     */
    private void notifyStartTracking() {
        if (duration > 0 && changeListener != null && pressedThumb != null
                && Thumb.CURRENT.equals(pressedThumb)) {
            LogHelper.logErrorSkipped(true, "RangeSeekBar", "sendToStartTrackingListener >> ");
            changeListener.onStartTrackingTouch(this);
        }
    }

    /**
     * Reached through endTracking, under the same conditions as the start notification.
     */
    private void notifyStopTracking() {
        if (duration > 0 && changeListener != null && pressedThumb != null
                && Thumb.CURRENT.equals(pressedThumb)) {
            LogHelper.logErrorSkipped(true, "RangeSeekBar", "sendToStopTrackingListener >> ");
            changeListener.onStopTrackingTouch(this);
        }
    }

    /**
     * Used when thumbs are hidden. The normalized fractions are left as they are.
     */
    private void resetAbsoluteRange() {
        absoluteMin = -2;
        absoluteMax = -1;
        syncRangeValues();
    }

    /**
     * Must follow any change to absoluteMin or absoluteMax so the conversions see the new range.
     */
    private void syncRangeValues() {
        rangeMin = absoluteMin;
        rangeMax = absoluteMax;
    }

    public int getAbsoluteMaxValue() {
        return absoluteMax;
    }

    public int getAbsoluteMinValue() {
        return absoluteMin;
    }

    /**
     * Truncates where notifyCurrentChanged rounds. With duration 1000 and position 0.9996, this
     * returns 999 while the listener receives 1000.
     */
    public synchronized int getProgress() {
        return (int)(duration * normalizedCurrent);
    }

    /**
     * In progress-only mode this is barHeight. Otherwise it is the full bar, including the label
     * row and both thumb rows.
     */
    public float getRangeSeekbarHeight() {
        float height = barHeight;
        if (!isProgressOnly) {
            height = barRect.height();
        }
        return height;
    }

    /**
     * Converts the fraction through rangeMin..rangeMax using normalizedToValue.
     */
    public int getSelectedMaxValue() {
        return normalizedToValue(normalizedMax);
    }

    public int getSelectedMinValue() {
        return normalizedToValue(normalizedMin);
    }

    /**
     * Sets isDragging before notifying, so MOVE events that follow are processed.
     */
    void beginTracking() {
        isDragging = true;
        notifyStartTracking();
    }

    void endTracking() {
        isDragging = false;
        notifyStopTracking();
    }

    /**
     * Draws in order: labels above the thumbs, the background strip, the elapsed fill, then the
     * thumbs and the remaining range, and finally the time labels. Later drawing covers earlier
     * drawing where they overlap.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // Labels above the thumbs need thumb mode, the label option, a valid range and
        // useAltThumbs all to be true.
        if (!isProgressOnly && showTextAboveThumbs && isValidRange() && useAltThumbs) {
            paint.setTextSize(textSize);
            paint.setColor(textColor);
            int labelPadding = TimeFormat.dpToPx(0);

            String thumbMinLabel = String.valueOf(getSelectedMinValue());
            String thumbMaxLabel = String.valueOf(getSelectedMaxValue());
            // The selected values are shown as formatted durations.
            thumbMinLabel = TimeFormat.formatDuration(Integer.valueOf(thumbMinLabel));
            thumbMaxLabel = TimeFormat.formatDuration(Integer.valueOf(thumbMaxLabel));
            float thumbMinLabelW =  paint.measureText(thumbMinLabel)+labelPadding;
            float thumbMaxLabelW =  paint.measureText(thumbMaxLabel)+labelPadding;

            if (!isProgressOnly) {
                // draw min thumb label
                canvas.drawText(thumbMinLabel, normalizedToPixel(normalizedMin)-thumbMinLabelW*0.5f,
                        textPadding + textSize, paint);
                // draw max thumb label
                canvas.drawText(thumbMaxLabel, normalizedToPixel(normalizedMax)-thumbMaxLabelW*0.5f,
                        textPadding + textSize, paint);
            }
        }

        // Horizontal edges are recomputed from the current width every frame, because the
        // constructor built them when the width was 0.
        backgroundRect.left = trackRect.left = sideInset;
        backgroundRect.right = trackRect.right = getWidth() - sideInset;

        // background
        if (backgroundDrawable != null) {
            backgroundRect.round(tempRect);
            backgroundDrawable.setBounds(tempRect);
            backgroundDrawable.draw(canvas);
        } else {
            paint.setColor(backgroundColor);
            canvas.drawRect(backgroundRect, paint);
        }

        // The elapsed fill starts at the track start in progress-only mode, or at the min thumb
        // otherwise. It always ends at the current position.
        selectedRect.left = isProgressOnly ? normalizedToPixel(0.0) 
                : normalizedToPixel(normalizedMin);
        selectedRect.right = normalizedToPixel(normalizedCurrent);
        if (selectedDrawableGradient != null) {
            selectedRect.round(tempRect);
            selectedDrawableGradient.setBounds(tempRect);
            selectedDrawableGradient.draw(canvas);
        } else {
            // selectedColor
            paint.setColor(selectedColor);
            canvas.drawRect(selectedRect, paint);
        }

        if (!isProgressOnly && isValidRange()) {
            float minThumbPositionX = normalizedToPixel(normalizedMin);
            float maxThumbPositionX = normalizedToPixel(normalizedMax);

            drawThumb(minThumbPositionX, Thumb.MIN.equals(pressedThumb), canvas,
                    Thumb.MIN, false);
            drawThumb(maxThumbPositionX, Thumb.MAX.equals(pressedThumb), canvas,
                    Thumb.MAX, false);
            // The shaded stretch runs from the current position to the max thumb, but never starts
            // left of the min thumb. With min at px 100, max at 400 and current at 50, it covers
            // 100..400.
            currentRect.left = normalizedToPixel(normalizedCurrent);
            if ( currentRect.left < minThumbPositionX ) {
                currentRect.left = minThumbPositionX;
            }
            currentRect.right = maxThumbPositionX;
            if (progressDrawable != null) {
                currentRect.round(tempRect);
                progressDrawable.setBounds(tempRect);
                progressDrawable.draw(canvas);
            } else {
                // progressColor
                paint.setColor(progressColor);
                canvas.drawRect(currentRect, paint);
            }
        }
        if (showLabels) {
            // The current time is rounded to the nearest unit, matching the value sent to
            // ChangeListener.
            String currentTime = TimeFormat.formatDuration((int)(normalizedCurrent*duration+0.5));
            if (currentTime != null && maxLabel != null) {
                float labelWidth = Math.max(paint.measureText(currentTime), paint.measureText(maxLabel));
                // The baseline sits at the strip's vertical middle plus half the text size, which
                // centres the text vertically on the strip.
                float y = backgroundRect.top+backgroundRect.height()/2+textSize/2;
                paint.setColor(Color.WHITE);
                // show current time
                canvas.drawText(currentTime, sideInset + 2, y, paint);
                // show max time
                canvas.drawText(maxLabel, getWidth() - labelWidth - sideInset - 2, y, paint);
            }
        }
    }

    /**
     * Width comes from the spec, or is 200px when the spec is UNSPECIFIED. Under AT_MOST (wrap
     * content) the height becomes the full bar height in thumb mode, or the track height
     * otherwise. Any other mode keeps the spec height. For example, AT_MOST 500 with thumbs hidden
     * and a 3px track measures 3px tall.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 200;
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(widthMeasureSpec)) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int trackHeight = (int)trackRect.height();
        int fittedHeight = !isProgressOnly ? (int)barRect.height() : trackHeight;
        height = MeasureSpec.AT_MOST == MeasureSpec.getMode(heightMeasureSpec) ? fittedHeight : height;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        // The parcelable must be the Bundle built by onSaveInstanceState. Only min and max are
        // restored, without passing through the clamping setters. The current position is not
        // saved.
        final Bundle bundle = (Bundle)parcelable;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMin = bundle.getDouble("MIN");
        normalizedMax = bundle.getDouble("MAX");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMin);
        bundle.putDouble("MAX", normalizedMax);
        return bundle;
    }

    /**
     * Returns false only when disabled. Every other path returns true, so the whole gesture is
     * consumed even if ACTION_DOWN hit no thumb.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int pointerIndex;

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // 마지막 터치 위치
                activePointerId = event.getPointerId(event.getPointerCount() - 1);
                pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    return true;
                }
                touchX = event.getX(pointerIndex);
                touchY = event.getY(pointerIndex);
                // A null thumb makes the MOVE and UP cases return early for the rest of the
                // gesture.
                pressedThumb = getPressedThumb(touchX, touchY);
                if (pressedThumb == null) {
                    return true;
                }
                // 썸 위치에 따라 current위치 유효성체크
                if (!isValidCurrentPosition(touchX)) {
                    return true;
                }
                setPressed(true);
                invalidate();
                // Start is notified before moveThumbTo, so the listener hears about the drag
                // before its first value.
                beginTracking();
                // The thumb or position jumps straight to the touch point on press.
                moveThumbTo(event);
                disallowParentIntercept();
                break;

            case MotionEvent.ACTION_MOVE:
                if (pressedThumb == null) {
                    return true;
                }
                // isDragging filters out gestures whose press was refused.
                if (isDragging) {
                    // 이동하는 시간 계산 후 값보내기
                    moveThumbTo(event);

                    //optional 기능
                    if (!isProgressOnly && null != rangeListener
                            && (Thumb.MIN.equals(pressedThumb) || Thumb.MAX.equals(pressedThumb))) {
                        rangeListener.onValuesChanging(this, getSelectedMinValue(),
                                getSelectedMaxValue(), Thumb.MIN.equals(pressedThumb));
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (pressedThumb == null) {
                    return true;
                }
                if (isDragging) {
                    // 이동하는 시간 계산 후 값보내기
                    moveThumbTo(event);
                    endTracking();
                    setPressed(false);
                    //optional 기능
                    if (!isProgressOnly && null != rangeListener
                            && (Thumb.MIN.equals(pressedThumb) || Thumb.MAX.equals(pressedThumb))) {
                        rangeListener.onValuesChanged(this, getSelectedMinValue(),
                                getSelectedMaxValue(), Thumb.MIN.equals(pressedThumb));
                    }
                }
                invalidate();
                // Cleared so the next gesture starts fresh and onDraw shows both thumbs unpressed.
                pressedThumb = null;
                break;

            // Pointer, cancel and other actions are consumed without any change.
            default:
                break;
        }
        return true;
    }

    // 절대값 설정
    public void setAbsoluteRange(int absoluteMinValueInt,
                                 int absoluteMaxValueInt) {
        this.absoluteMin = absoluteMinValueInt;
        this.absoluteMax = absoluteMaxValueInt;
        syncRangeValues();
        if (duration > 0) {
            double minValue = rangeMin/duration;
            double maxValue = rangeMax/duration;
            setNormalizedMinValue(minValue);
            setNormalizedMaxValue(maxValue);
        }
    }

    /**
     * Repeating the same value returns early. Existing fractions are not rescaled, so they now map
     * to times under the new duration.
     */
    public synchronized void setDuration(int max) {
        if (duration == max) {
            return;
        }
        this.duration = max;
        maxLabel = TimeFormat.formatDuration(max);
    }

    public void setNotifyWhileDragging(boolean flag) {
        this.notifyWhileDragging = flag;
    }

    public void setOnRangeSeekBarChangeListener(ChangeListener listener) {
        this.changeListener = listener;
    }

    public void setOnRangeSeekBarRangeChangeListener(RangeChangeListener listener) {
        this.rangeListener = listener;
    }

    /**
     * Ignored until duration is positive. The value is clamped to 0..duration, so with duration
     * 200, 250 gives 1.0 and 50 gives 0.25. No listener is notified.
     */
    public synchronized void setProgress(int progress) {
        if (duration <= 0) {
            return;
        }
        if (progress < 0) {
          progress = 0;
        } else if (progress > duration) {
            progress = duration;
        }
        double normalized = progress/(double) duration;
        setCurrentValue(normalized);
    }

    /**
     * Exact equality skips the redraw. There is no clamping here, so callers pass fractions
     * already within 0..1.
     */
    private void setCurrentValue(double value) {
        if (normalizedCurrent == value) {
            return;
        }
        normalizedCurrent = value;
        invalidate();
    }

    /**
     * Clamps the request to [min, 1], then keeps the old max unless the truncated times differ.
     * With duration 1000 and min 0.5, a request of 0.5004 gives 500 ≥ 500, so it is reverted. When
     * duration is zero or unset, the check always fails and the old value is kept.
     */
    private void setNormalizedMaxValue(double max) {
        double previousMax = normalizedMax;
        normalizedMax = Math.max(0d, Math.min(1d, Math.max(max, normalizedMin)));
        if ((int)(normalizedMin*duration) >= (int)(normalizedMax*duration)) {
            normalizedMax = previousMax;
        }
        LogHelper.logErrorSkipped(true, "RangeSeekBar", "setNormalizedMaxValue >> " + "min : " + max + " max : " + normalizedMax);
        invalidate();
    }

    /**
     * Mirrors the max setter: clamps to [0, max] and reverts unless (int)(min*duration) ends up
     * below (int)(max*duration).
     */
    private void setNormalizedMinValue(double min) {
        double previousMin = normalizedMin;
        normalizedMin = Math.max(0d, Math.min(1d, Math.min(min, normalizedMax)));
        if ((int)(normalizedMin*duration) >= (int)(normalizedMax*duration)) {
            normalizedMin = previousMin;
        }
        LogHelper.logErrorSkipped(true, "RangeSeekBar", "setNormalizedMinValue >> " + "min : " + min + " max : " + normalizedMax);
        invalidate();
    }

    /**
     * Does nothing when the captured pointer is missing from this event. Range thumbs move only in
     * thumb mode. In thumb mode the current position moves only while the touch stays inside [min,
     * max], so dragging past a thumb leaves it at the last in-range point.
     */
    private void moveThumbTo(MotionEvent event) {
        int pointerIndex = event.findPointerIndex(activePointerId);
        if (pointerIndex < 0) {
            return;
        }
        float x = event.getX(pointerIndex);
        if (!isProgressOnly && Thumb.MIN.equals(pressedThumb)) {
            setNormalizedMinValue(pixelToNormalized(x));
        } else if (!isProgressOnly && Thumb.MAX.equals(pressedThumb)) {
            setNormalizedMaxValue(pixelToNormalized(x));
        } else if (isProgressOnly ? Thumb.CURRENT.equals(pressedThumb)
                : isValidCurrentPosition(x) && Thumb.CURRENT.equals(pressedThumb)) {
            setCurrentValue(pixelToNormalized(x));
            notifyCurrentChanged();
        }
    }

    /**
     * A zero-width range sends the max to 1. Otherwise, with range 0..1000, a value of 750 becomes
     * 0.75, and the setter clamps anything outside.
     */
    public void setSelectedMaxValue(int value) {
        if (0.0 == rangeMax - rangeMin) {
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(valueToNormalized(value));
        }
    }

    /**
     * A zero-width range sends the min to 0. Otherwise the value is converted and clamped like the
     * max.
     */
    public void setSelectedMinValue(int value) {
        if (0.0 == rangeMax - rangeMin) {
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(valueToNormalized(value));
        }
    }


    /**
     * Colour of the labels drawn above the thumbs. The view is redrawn to apply it.
     */
    public void setTextAboveThumbsColor(int color) {
        this.textColor = color;
        invalidate();
    }

    public void setTextAboveThumbsColorResource(int resId) {
        setTextAboveThumbsColor(getResources().getColor(resId));
    }

    // 썸 표시 여부에 따라 영역을 다시 계산
    public void setThumbsVisible(boolean visible) {
        // Each call with true adds thumbHalfWidth to sideInset, and each call with false subtracts
        // it, so calls need to alternate to keep the inset right.
        if (visible) {
            sideInset += thumbHalfWidth;
            // Height holds the label row and the min thumb above, the background, and the max
            // thumb below.
            barRect.set(sideInset, 0, getWidth() - sideInset,
                    thumbY+minThumbNormal.getHeight()*2+backgroundRect.height());
            // The track is a line barHeight tall, just below the min thumb row.
            trackRect.set(sideInset, thumbY+minThumbNormal.getHeight(), getWidth() - sideInset,
                    thumbY+minThumbNormal.getHeight()+barHeight);
            isProgressOnly = false;
        } else {
            sideInset -= thumbHalfWidth;
            barRect.set(sideInset, 0, getWidth() - sideInset, barHeight);
            trackRect.set(barRect);
            isProgressOnly = true;
            // Hiding the thumbs also resets the absolute range. The normalized fractions keep
            // their values.
            resetAbsoluteRange();
        }
        // The strip starts at the track top and is progressHeight tall. The fill rectangles
        // collapse to zero width at its left edge until onDraw sets them.
        backgroundRect.set(trackRect);
        backgroundRect.bottom = backgroundRect.top+progressHeight;
        selectedRect.set(backgroundRect.left, backgroundRect.top, backgroundRect.left,
                backgroundRect.bottom);
        currentRect.set(selectedRect);
        invalidate();
    }

    /**
     * Inverse of normalizedToValue, without rounding or clamping. With range 1000..3000, 2500
     * becomes 0.75. A zero-width range yields 0.
     */
    private double valueToNormalized(int value) {
        if (0 == rangeMax - rangeMin) {
            return 0d;
        }
        return (value - rangeMin) / (rangeMax - rangeMin);
    }
}
