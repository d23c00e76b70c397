/*
 * Draws a horizontal range slider with two draggable thumb bitmaps and reports the chosen lower
 * and upper values as integers. The constructor reads styled attributes and then prepares the
 * thumbs, which fixes the thumb bitmap size that later layout, drawing and hit-testing rely on.
 * Measuring sizes the track so half a thumb fits past each end and places the thumbs at the stored
 * values. Drawing colours the stretch between the thumbs differently from the outer stretches and
 * prints each value above its thumb. Touch handling moves thumb x positions, converts them back to
 * values through notifyRange and repaints.
 */
package com.altavel.dating.bbw.wink.presentation.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.StyleAttrs;

public class DoubleSlideSeekBar extends View {

    private Paint linePaint, bitmapPaint, textPaint;
    private int trackLength = 400;
    /**
     * Field initializers run after the super constructor returns, so getResources() is usable
     * here; attributes read later in the constructor may overwrite these colours.
     */
    private int activeColor = getResources().getColor(R.color.green);
    private int inactiveColor = getResources().getColor(R.color.f5f5);
    private int leftThumbColor = Color.GREEN, rightThumbColor = Color.BLUE;
    private int paddingStart = 10, paddingEnd = 10, extraHeight = 30, bottomPadding = 30;
    /**
     * Placeholders only: measureWidth replaces trackStartX, trackEndX and trackLength from the
     * measured width on each measure pass.
     */
    private int trackStartX = paddingStart, trackEndX = trackStartX + trackLength;
    private int maxValue = 99, minValue = 18;
    private String unit = " ";
    private int step = 20;
    private String label = " ";
    private int labelSize = 20;
    private int thumbSize = 20;
    private int textSize, textColor, strokeWidth, thumbWidth, thumbHeight;
    private Bitmap leftThumbBitmap, rightThumbBitmap;
    private int bitmapWidth, bitmapHeight;
    private int leftThumbX, rightThumbX;
    private OnRangeListener rangeListener;
    private boolean leftDragging, rightDragging, labelAbove;
    /**
     * Recomputed in onDraw; onTouchEvent tests touches against the value from the latest draw, so
     * it is 0 until the view has been drawn.
     */
    private int lineY;
    private int textY;

    // Maps an x coordinate on the track to a value between minValue and maxValue.
    private int toValue(float x) {
        // The difference is cast to int before scaling and the division truncates, so values round
        // down: with trackStartX 30, trackLength 440, min 18 and max 99, x 250 gives 220 * 81 /
        // 440 = 40 (40.5), plus 18 is 58.
        return (int) (x - trackStartX) * (maxValue - minValue) / trackLength + minValue;
    }

    // Maps a value between minValue and maxValue to an x coordinate on the track.
    private int toX(int value) {
        // Integer maths again, so toX(toValue(x)) can differ from x: value 58 gives 30 + 40 * 440
        // / 81 = 30 + 217 = 247, not 250. measureWidth skips this call when maxValue equals
        // minValue, which would divide by zero.
        return trackStartX + (value - minValue) * trackLength / (maxValue - minValue);
    }

    /**
     * The needed height is the thumb height plus bottomPadding, extraHeight (which holds the text
     * height) and 10 more pixels; an EXACTLY spec is raised to it if smaller, any other mode takes
     * the smaller of spec size and needed height.
     */
    private int measureHeight(int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int spec = MeasureSpec.getSize(heightMeasureSpec);

        if (mode == MeasureSpec.EXACTLY) {

            return Math.max(spec, bottomPadding + extraHeight + bitmapHeight + 10);
        } else {

            return Math.min(spec, bottomPadding + extraHeight + bitmapHeight + 10);
        }
    }

    // Measures the width and lays out the track and both thumbs along it.
    private int measureWidth(int widthMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int spec = MeasureSpec.getSize(widthMeasureSpec);
        int measuredWidth = 0;
        // Content width is both paddings plus room for two thumbs side by side; EXACTLY grows to
        // at least that, other modes cap it at the spec size.
        if (mode == MeasureSpec.EXACTLY) {
            measuredWidth = Math.max(spec, paddingStart + paddingEnd + bitmapWidth * 2);
        } else {

            measuredWidth = Math.min(spec, paddingStart + paddingEnd + bitmapWidth * 2);
        }
        // Width 500, paddings 10 and thumb width 40 give trackLength 440, trackStartX 30 and
        // trackEndX 470, so the right thumb's edge lands at 490.
        trackLength = measuredWidth - paddingStart - paddingEnd - bitmapWidth;
        trackEndX = trackLength + paddingStart + bitmapWidth / 2;
        trackStartX = paddingStart + bitmapWidth / 2;
        // Every measure pass places both thumbs at the positions of the stored values, so thumb
        // positions survive a re-layout.
        rightThumbX = maxValue == minValue ? trackEndX : toX(rightValue);
        leftThumbX = maxValue == minValue ? trackStartX : toX(leftValue);
        return measuredWidth;

    }

    /**
     * Runs from the constructor after the attributes are read, because it depends on thumbWidth,
     * thumbHeight, textSize and labelAbove, and it adds to extraHeight each time it runs.
     */
    private void prepareThumbs() {
        if (leftThumbBitmap == null) {
            leftThumbBitmap = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.seek);
        }
        if (rightThumbBitmap == null) {
            rightThumbBitmap = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.seek);
        }

        bitmapHeight = leftThumbBitmap.getHeight();
        bitmapWidth = leftThumbBitmap.getWidth();
        Matrix matrix = new Matrix();
        // Both scale factors come from the left bitmap's decoded size and are applied to both
        // bitmaps; when either target dimension is 0 the scaling is skipped and the bitmaps keep
        // their decoded size.
        final float scaleW = (float) this.thumbWidth / this.bitmapWidth;
        final float scaleH = (float) this.thumbHeight / this.bitmapHeight;
        matrix.postScale(scaleW, scaleH);
        if (thumbWidth > 0 && thumbHeight > 0) {
            leftThumbBitmap = Bitmap.createBitmap(leftThumbBitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
            rightThumbBitmap = Bitmap.createBitmap(rightThumbBitmap, 0, 0, rightThumbBitmap.getWidth(),
                    rightThumbBitmap.getHeight(), matrix, true);
        }

        // Re-read after scaling: these sizes drive track layout, thumb drawing and touch hit
        // areas.
        bitmapHeight = leftThumbBitmap.getHeight();
        bitmapWidth = leftThumbBitmap.getWidth();


        // Thumbs start at the track ends with the full min-to-max range selected; measureWidth
        // later repositions them from these values.
        leftThumbX = trackStartX;
        rightThumbX = trackEndX;
        leftValue = minValue;
        rightValue = maxValue;
        // Reserves vertical room for the value text, or with labelAbove for whichever is taller of
        // textSize and thumbSize plus labelSize.
        if (labelAbove) {
            extraHeight += Math.max(textSize, thumbSize + labelSize);
        } else {

            extraHeight += textSize;

        }

    }

    /**
     * Both values are recomputed from the current thumb positions on each call, even when only one
     * thumb moved; nothing is sent if no listener is set.
     */
    private void notifyRange() {
        leftValue = toValue(leftThumbX);
        rightValue = toValue(rightThumbX);
        if (rangeListener != null) {

            rangeListener.onRangeChanged(leftValue, rightValue);
        }
    }

    public int dpToPx(Context c, float dp) {
        float scale = c.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 is 4.5, plus 0.5 casts
        // to 5.
        int pixels = (int) ((dp * scale) + 0.5f);
        return pixels;
    }

    public DoubleSlideSeekBar(Context context) {
        this(context, null);
    }

    @SuppressLint("ResourceAsColor")
    public DoubleSlideSeekBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);


    }

    @SuppressLint("ResourceAsColor")
    public DoubleSlideSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // getIndexCount and getIndex visit only attributes actually set in XML or style, so unset
        // ones keep their field initial values.
        TypedArray ss = context.getTheme().obtainStyledAttributes(
                attrs, StyleAttrs.DoubleSlideSeekBar, defStyleAttr, 0);
        int indexCount = ss.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int attr = ss.getIndex(i);
            // Each case is an index into the StyleAttrs.DoubleSlideSeekBar array, mapping one
            // attribute to one field.
            switch (attr) {
                case 0:
                    maxValue = ss.getInteger(attr, 100);
                    break;
                case 15:
                    minValue = ss.getInteger(attr, 100);
                    break;
                case 1:
                    step = ss.getInt(attr, 10);
                    break;

                case 2:
                    labelAbove = ss.getBoolean(attr, false);
                    break;
                case 3:
                    rightThumbBitmap = BitmapFactory.decodeResource(getResources(),
                            ss.getResourceId(attr, 0));

                    break;
                case 4:
                    leftThumbBitmap = BitmapFactory.decodeResource(getResources(),
                            ss.getResourceId(attr, 0));
                    break;
                case 5:
                    thumbHeight = (int) ss.getDimension(attr, dpToPx(getContext(), 20));
                    break;

                case 13:
                    labelSize = ss.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                            16, getResources().getDisplayMetrics()));
                    break;
                case 11:
                    thumbSize = (int) ss.getDimension(attr, dpToPx(getContext(), 10));
                    break;
                case 6:
                    thumbWidth = (int) ss.getDimension(attr, dpToPx(getContext(), 20));
                    break;
                case 7:
                    activeColor = ss.getColor(attr, getResources().getColor(R.color.green));
                    break;
                case 9:
                    inactiveColor = ss.getColor(attr, getResources().getColor(R.color.f5f5));
                    break;
                case 14:
                    label = ss.getString(attr);
                    break;

                case 18:
                    unit = ss.getString(attr);
                    break;
                case 16:
                    textColor = ss.getColor(attr, getResources().getColor(R.color.trans));
                    break;
                case 17:
                    textSize = ss.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                            16, getResources().getDisplayMetrics()));
                    break;
                case 8:
                    strokeWidth = (int) ss.getDimension(attr, dpToPx(getContext(), 3));
                    break;
                case 12:
                    rightThumbColor = ss.getColor(attr, Color.BLUE);
                    break;
                case 10:
                    leftThumbColor = ss.getColor(attr, Color.BLUE);
                    break;
            }

        }

        // Released before prepareThumbs, which needs only the fields already copied out of the
        // typed array.
        ss.recycle();
        prepareThumbs();
    }

    @Override
    @SuppressLint("ResourceAsColor")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Thumb centres sit half a thumb above bottomPadding and text baselines 10 px above the
        // thumb tops: height 150, bottomPadding 30 and thumb height 40 give lineY 100 and textY
        // 70.
        lineY = (getHeight() - bottomPadding) - bitmapHeight / 2;
        textY = lineY - bitmapHeight / 2 - 10;
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(strokeWidth > 0 ? strokeWidth : 8);
        linePaint.setColor(activeColor);

        linePaint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(leftThumbX, lineY, rightThumbX, lineY, linePaint);

        linePaint.setColor(inactiveColor);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        // The inactive colour is drawn over the stretches outside the thumbs after the active
        // stretch between them; the bitmaps drawn next cover the joins.
        canvas.drawLine(trackStartX, lineY, leftThumbX, lineY, linePaint);
        canvas.drawLine(rightThumbX, lineY, trackEndX, lineY, linePaint);

        if (bitmapPaint == null) {
            bitmapPaint = new Paint();
        }
        // Offsetting by half the bitmap size makes leftThumbX, rightThumbX and lineY the thumb
        // centres, the same points used for hit-testing.
        canvas.drawBitmap(leftThumbBitmap, leftThumbX - bitmapWidth / 2, lineY - bitmapHeight / 2, bitmapPaint);
        canvas.drawBitmap(rightThumbBitmap, rightThumbX - bitmapWidth / 2, lineY - bitmapHeight / 2, bitmapPaint);


        if (textPaint == null) {
            textPaint = new Paint();
        }
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        // Each text starts at its thumb's left edge; %.0f on the int cast to float prints it
        // without decimals in the default locale.
        canvas.drawText(String.format("%.0f", (float) leftValue) + unit, leftThumbX - bitmapWidth / 2, textY, textPaint);
        canvas.drawText(String.format("%.0f", (float) rightValue) + unit, rightThumbX - bitmapWidth / 2, textY, textPaint);


    }

    private int leftValue;
    private int rightValue;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidth = measureWidth(widthMeasureSpec);
        int measureHeight = measureHeight(heightMeasureSpec);
        setMeasuredDimension(measureWidth, measureHeight);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        // A thumb is hit within half a thumb of lineY and of its centre; if both thumbs match, the
        // left is checked first and wins.
        boolean canClick = Math.abs(y - lineY) < bitmapHeight / 2;
        boolean leftTouched = Math.abs(x - leftThumbX) < bitmapWidth / 2;
        boolean rightTouched = Math.abs(x - rightThumbX) < bitmapWidth / 2;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (canClick && leftTouched) {
                    leftDragging = true;
                } else if (canClick && rightTouched) {
                    rightDragging = true;
                } else if (x >= trackStartX && x <= leftThumbX - bitmapWidth / 2 && canClick) {
                    leftThumbX = (int) (x);
                    notifyRange();
                    postInvalidate();
                } else if (x <= trackEndX && x >= rightThumbX + bitmapWidth / 2 && canClick) {
                    rightThumbX = (int) (x);
                    notifyRange();
                    postInvalidate();
                }


                break;
            case MotionEvent.ACTION_MOVE:
                if (leftDragging) {
                    // A drag is accepted only while the left thumb stays at least one thumb width
                    // left of the right thumb and at most half a thumb before trackStartX, then
                    // clamped to trackStartX; other moves are ignored. With rightThumbX 300 and
                    // thumb width 40, x up to 260 is accepted.
                    if (x <= rightThumbX - bitmapWidth && x >= trackStartX - bitmapWidth / 2) {
                        leftThumbX = (int) (x);
                        if (leftThumbX < trackStartX) {
                            leftThumbX = trackStartX;
                        }
                        notifyRange();
                        postInvalidate();
                    }
                } else if (rightDragging) {
                    // Mirror of the left case: the right thumb stays one thumb width right of the
                    // left thumb and is clamped to trackEndX.
                    if (x >= leftThumbX + bitmapWidth && x <= trackEndX + bitmapWidth / 2) {
                        rightThumbX = (int) (x);
                        if (rightThumbX > trackEndX) {
                            rightThumbX = trackEndX;
                        }

                        notifyRange();
                        postInvalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // Clearing both flags ends the drag, so moves after it do nothing until a fresh
                // down on a thumb.
                rightDragging = false;
                leftDragging = false;
                break;
        }
        // Returning true for every event keeps this view receiving the rest of the gesture's move
        // and up events.
        return true;
    }

    /**
     * Holds a single listener; a later call replaces it and null stops notifications.
     */
    public void setOnRangeListener(OnRangeListener rangeListener) {
        this.rangeListener = rangeListener;
    }

    /**
     * Called from notifyRange after each touch-driven change, with both values derived from thumb
     * positions.
     */
    public interface OnRangeListener {
        void onRangeChanged(int leftValue, int rightValue);
    }
}
